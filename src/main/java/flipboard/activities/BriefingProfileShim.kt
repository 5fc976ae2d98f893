/*
 * Forwarding activity that picks a screen from the page_type extra, starts it and finishes itself,
 * so it never stays in the back stack.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class BriefingProfileShim : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val page = intent.getIntExtra("page_type", 0)
        val intent: Intent
        // Only 1 opens the accounts fragment; a missing extra reads as 0 and opens the profile.
        if (page == 1) {
            val title = resources.getString(app.AppResources.StringRes.your_accounts)
            intent = GenericFragmentActivity.createIntent(this, title, GenericFragmentActivity.FRAGMENT_ACCOUNTS, "briefing")
        } else {
            intent = Intent(this, ProfileActivity::class.java)
        }
        startActivity(intent)
        finish()
    }
}
