/*
 * Receives Firebase messaging callbacks and hands them to FcmManager. Incoming messages are
 * processed on the main thread after core initialization, while new tokens are forwarded directly.
 */
package flipboard.fcm

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import flipboard.app.CoreInitializer

class FlipboardFcmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Handler(Looper.getMainLooper()).post {
            CoreInitializer.initialize(this)
            FcmManager.onMessageReceived(this, remoteMessage.data)
        }
    }

    override fun onNewToken(token: String) {
        FcmManager.onNewToken(token)
    }
}
