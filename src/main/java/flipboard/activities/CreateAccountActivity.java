/*
 * Opens the login screen with request code 9946, marking the origin as "briefing" when the
 * briefing extra is set and otherwise using the nav-from extra. When login ends, it passes the
 * login result code back as its own result and finishes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Forwards to {@link AccountLoginActivity} and returns its result.
 */
@Deprecated
public class CreateAccountActivity extends FlipboardActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Treated as false when the extra is absent.
		boolean isInitializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing",	false);
		AccountLoginActivity.startForResultFrom(
				this, isInitializedFromBriefing ? "briefing" : intent.getStringExtra("extra_nav_from"), null, false,
				false, isInitializedFromBriefing, false, false, 9946, new Function1<LoginResult, Unit>() {
					@Override
					public Unit invoke(LoginResult loginResult) {
						CreateAccountActivity.this.setResult(loginResult.getResultCode());
						CreateAccountActivity.this.finish();
						return null;
					}
				});
	}

	@Override public String getScreenName() { return "create_account"; }
}
