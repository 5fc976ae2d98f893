/*
 * Hosts one presenter: onCreate builds a ChangePasswordController, uses its title and content
 * view, and afterwards hands it every activity result this screen receives. The screen name used
 * for tracking comes from the presenter's page ID.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

/**
 * A screen that shows one presenter's view, titled by the presenter; changing the password is the
 * presenter it hosts.
 */
class GenericActivity : FlipboardActivity() {

    interface Presenter {
        val contentView: View
        fun getTitle(): String
        fun getPageID(): String
        fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    private lateinit var presenter: Presenter

    /**
     * Reads the lateinit presenter, so it must not be asked for before onCreate has set it.
     */
    override val screenName: String
        get() = presenter.getPageID()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = ChangePasswordController(this)
        title = presenter.getTitle()
        setContentView(presenter.contentView)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.handleActivityResult(requestCode, resultCode, data)
    }

    companion object intents {
        /**
         * The caller receives this screen's result in its own onActivityResult under requestCode.
         */
        fun openForResult(activity: Activity, requestCode: Int) =
                activity.startActivityForResult(Intent(activity, GenericActivity::class.java), requestCode)
    }
}
