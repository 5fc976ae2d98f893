package flipboard.service.auth

import android.app.Activity
import android.content.Intent

interface SignInHandler {

    /**
     * Starts the sign-in flow. The outcome is reported to the handler's result listener.
     */
    fun startSignIn(activity: Activity)

    /**
     * Returns true only when this handler consumed the result, so callers stop offering it to
     * other handlers.
     */
    fun onActivityResult(activity: Activity, reqCode: Int, resultCode: Int, data: Intent?): Boolean
}
