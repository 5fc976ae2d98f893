package flipboard.app

import android.app.PendingIntent
import android.content.Context
import android.media.MediaMetadata
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Process
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Test-side stand-in for the device's media session service, which Robolectric lacks: it passes a media controller's
 * transport controls (play, pause, play from a URI...) to the callbacks of the session of its token in this process,
 * as the system does, and the controller reads the metadata and the session activity that the session last set.
 * Robolectric's own media shadows do the rest; a test names these two in its `@Config(shadows = ...)`.
 */
object MediaSessions {
    private val sessions = CopyOnWriteArraySet<Session>()

    @Implements(MediaSession::class)
    class Session : ShadowMediaSession() {
        @RealObject
        lateinit var session: MediaSession
        @JvmField var metadata: MediaMetadata? = null
        @JvmField var activity: PendingIntent? = null

        @Implementation
        protected fun setMetadata(metadata: MediaMetadata?) {
            this.metadata = metadata
            sessions.add(this)
        }

        @Implementation
        protected fun setSessionActivity(activity: PendingIntent?) {
            this.activity = activity
            sessions.add(this)
        }
    }

    @Implements(MediaController::class)
    class Controller : ShadowMediaController() {
        @RealObject
        lateinit var controller: MediaController
        private val session get() = sessions.firstOrNull { it.session.sessionToken === controller.sessionToken }

        @Implementation
        override fun __constructor__(context: Context, token: MediaSession.Token) {
            super.__constructor__(context, token)
            val field = MediaController::class.java.getDeclaredField("mSessionBinder").apply { isAccessible = true }
            val system = field.get(controller)
            field.set(controller, Proxy.newProxyInstance(ISessionController::class.java.classLoader, arrayOf(ISessionController::class.java)) { _, method, args ->
                val callback = session?.let { MediaSession::class.java.getDeclaredField("mCbStub").apply { isAccessible = true }.get(it.session) }
                val command = ISessionCallback::class.java.methods.firstOrNull { "on" + method.name.replaceFirstChar(Char::uppercase) == it.name && it.parameterCount == (args?.size ?: 0) + 2 }
                if (callback != null && command != null) command.invoke(callback, args[0], Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray())
                else method.invoke(system, *(args ?: arrayOf()))
            })
        }

        @Implementation
        override fun getMetadata(): MediaMetadata? = session?.metadata ?: super.getMetadata()

        @Implementation
        override fun getSessionActivity(): PendingIntent? = session?.activity ?: super.getSessionActivity()
    }
}
