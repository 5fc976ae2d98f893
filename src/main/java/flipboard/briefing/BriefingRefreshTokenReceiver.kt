package flipboard.briefing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.service.FlipboardManager

/**
 * Listens for refresh token requests from the Briefing module.
 */
@SuppressWarnings("unused")
class BriefingRefreshTokenReceiver: BroadcastReceiver() {

    /**
     * Any broadcast triggers a token request for the current user; the intent contents are
     * ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        FlipboardManager.instance.requestApiToken(FlipboardManager.instance.user, null)
    }
}
