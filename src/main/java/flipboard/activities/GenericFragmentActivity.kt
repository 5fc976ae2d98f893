package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import flipboard.app.R

/**
 * A titled screen that hosts one fragment, chosen by the fragment type of its intent: the user's
 * service accounts ([FRAGMENT_ACCOUNTS]), the log of API requests ([FRAGMENT_REQUEST_LOGS]) or the
 * authorization of another device ([FRAGMENT_AUTHORIZE], of the intent's link when it has one).
 */
class GenericFragmentActivity : FlipboardActivity() {

    override val screenName: String
        get() = when (intent.getIntExtra(EXTRA_FRAGMENT_TYPE, 0)) {
            FRAGMENT_ACCOUNTS -> "accounts"
            FRAGMENT_REQUEST_LOGS -> "request_logs"
            else -> "generic"
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preference)
        val title = intent.getStringExtra(EXTRA_TITLE)
        toolbar?.let {
            it.title = title
            setSupportActionBar(it)
        }
        setTitle(title)
        // A restored activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            val navFrom = intent.getStringExtra(EXTRA_NAV_FROM)
            val fragment = createFragment(intent.getIntExtra(EXTRA_FRAGMENT_TYPE, 0), navFrom)
            if (fragment == null) {
                finish()
                return
            }
            supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The scanner answers the screen that started it; the fragment that asked reads the code.
        if (requestCode == com.google.zxing.integration.android.IntentIntegrator.REQUEST_CODE) {
            supportFragmentManager.findFragmentById(R.id.fragment_container)?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun createFragment(type: Int, navFrom: String?): Fragment? = when (type) {
        FRAGMENT_ACCOUNTS -> AccountsFragment.newInstance(navFrom)
        FRAGMENT_REQUEST_LOGS -> RequestLogsFragment()
        FRAGMENT_AUTHORIZE -> intent.data?.let { AuthorizeFragment.createWithUri(it) } ?: AuthorizeFragment()
        else -> null
    }

    companion object {
        const val FRAGMENT_ACCOUNTS = 2
        const val FRAGMENT_REQUEST_LOGS = 3
        const val FRAGMENT_AUTHORIZE = 4

        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_FRAGMENT_TYPE = "extra_fragment_type"
        const val EXTRA_NAV_FROM = "extra_nav_from"

        /** The screen titled [title] that shows the fragment of [fragmentType], opened from [navFrom]. */
        @JvmStatic
        fun createIntent(context: Context, title: String?, fragmentType: Int, navFrom: String?): Intent =
                Intent(context, GenericFragmentActivity::class.java)
                        .putExtra(EXTRA_TITLE, title)
                        .putExtra(EXTRA_FRAGMENT_TYPE, fragmentType)
                        .putExtra(EXTRA_NAV_FROM, navFrom)
    }
}
