/*
 * Logs an invite_contributor usage event for a magazine. createIntent packs the magazine remote
 * id, partner id, invite link and navigation source into extras under private keys, and onReceive
 * reads the same keys back and passes them to BoardMagazineActions.submitEmailInviteUsageEvent, so
 * both sides must keep using these constants.
 */
package flipboard.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import flipboard.gui.board.BoardMagazineActions
import flipboard.toolbox.usage.UsageEvent

/**
 * Receiver that submits an invite-contributor usage event with the magazine
 * details carried in the intent extras.
 */
class InviteContributorReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        // An intent with no extras is ignored, so no event is sent.
        if (bundle != null) {
            BoardMagazineActions.submitEmailInviteUsageEvent(
                UsageEvent.EventAction.invite_contributor,
                bundle.getString(EXTRA_REMOTE_ID),
                bundle.getString(EXTRA_PARTNER_ID),
                bundle.getString(EXTRA_INVITE_LINK),
                bundle.getString(EXTRA_NAV_FROM)
            )
        }
    }

    companion object {
        private const val EXTRA_REMOTE_ID = "extra_magazine_remote_id"
        private const val EXTRA_PARTNER_ID = "extra_magazine_partner_id"
        private const val EXTRA_INVITE_LINK = "extra_magazine_invite_link"
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        fun createIntent(
            context: Context,
            remoteId: String,
            partnerId: String?,
            inviteLink: String,
            navFrom: String
        ): Intent {
            val intent = Intent(context, InviteContributorReceiver::class.java)
            intent.putExtra(EXTRA_REMOTE_ID, remoteId)
            // partnerId may be null; onReceive then reads null back and passes it on.
            intent.putExtra(EXTRA_PARTNER_ID, partnerId)
            intent.putExtra(EXTRA_INVITE_LINK, inviteLink)
            intent.putExtra(EXTRA_NAV_FROM, navFrom)
            return intent
        }
    }
}
