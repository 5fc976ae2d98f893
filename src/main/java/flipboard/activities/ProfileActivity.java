package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import flipboard.gui.actionbar.FLToolbar;

/**
 * User profile.
 */
public class ProfileActivity extends FlipboardActivity {
    /**
     * Hosts the profile board as a fragment and passes it the launching intent's extras as its
     * arguments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBottomSheetEnabled(true);

        setContentView(app.res.Layouts.activity_profile);
        FLToolbar toolbar = (FLToolbar) findViewById(app.res.Ids.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(app.res.Strings.profile_title);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.setDividerEnabled(true);

        View container = findViewById(app.res.Ids.fragment_container);
        Fragment fragment = new BoardFragment();
        fragment.setArguments(getIntent().getExtras());
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Added on first create only; on recreation the system restores it. The fragment gets the
        // "PROFILE" tag and is placed in the container view.
        if (savedInstanceState == null) {
            transaction.add(container.getId(), fragment, "PROFILE");
        }
        transaction.commit();
    }

    @Override
    public String getScreenName() { return "profile"; }
}
