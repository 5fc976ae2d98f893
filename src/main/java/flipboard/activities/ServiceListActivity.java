/*
 * Hosts a SectionTileFragment in the fragment container, built from four string extras of the
 * launching intent: account id, page key, title and section list item.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.gui.sectiontile.SectionTileFragment;

/**
 * Activity for displaying list of services.
 */
public class ServiceListActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.res.Layouts.activity_service_list);
        View container = findViewById(app.res.Ids.fragment_container);
        Intent intent = getIntent();
        SectionTileFragment fragment = SectionTileFragment.newInstance(intent.getStringExtra("key_account_id"),
                intent.getStringExtra("key_pagekey"),
                intent.getStringExtra("key_title"),
                intent.getStringExtra("key_section_list_item"));
        // The fragment is added only on first creation. On recreation the fragment manager
        // restores the earlier one, so the instance built above is not used.
        if (savedInstanceState == null) {
            androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(container.getId(), fragment, "SERVICE_LIST");
            transaction.commit();
        }
    }

    @Override
    public String getScreenName() { return "service_list"; }
}
