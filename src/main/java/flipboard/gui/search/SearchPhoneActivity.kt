/*
 * Hosts a SearchView as the whole content of an activity. The view is seeded with the
 * "search_term" intent extra, which may be null. launch writes that extra, starts the activity
 * and, when called from an Activity, passes zero transition resources to suppress the switch
 * animation.
 */
package flipboard.gui.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import flipboard.activities.FlipboardActivity

class SearchPhoneActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Touch interception is turned off before the content view is set.
        touchInterceptEnabled = false
        setContentView(SearchView(this, intent.getStringExtra("search_term"), false, null).getContentView())
    }

    override val screenName = "search"

    companion object {
        @JvmStatic
        fun launch(context: Context, searchTerm: String?) {
            val intent = Intent(context, SearchPhoneActivity::class.java)
            intent.putExtra("search_term", searchTerm)
            context.startActivity(intent)
            if (context is Activity) {
                context.overridePendingTransition(0, 0);
            }
        }
    }
}
