/*
 * Runs the Facebook SDK login for a SignInResultListener. startSignIn either reports a still-valid
 * cached access token at once, or opens the SDK login with read permissions taken from config. The
 * host activity must pass its results to onActivityResult so the CallbackManager can route them to
 * the callback registered here. Success, error and cancel each map to one listener call.
 */
package flipboard.service.auth

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import flipboard.service.ConfigLoader
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInHelper

class FacebookSignInHandler(private val resultListener: SignInResultListener) : SignInHandler {

    /**
     * One CallbackManager per handler, given both to registerCallback and to onActivityResult;
     * this shared instance is how the login result reaches the callback.
     */
    private val callbackManager = CallbackManager.Factory.create()

    override fun startSignIn(activity: Activity) {

        val accessToken = AccessToken.getCurrentAccessToken()

        when {
            // A cached token that has not expired is reported directly, so no login screen is
            // shown.
            accessToken != null && !accessToken.isExpired -> {
                resultListener.onSignInSuccess("facebook", accessToken.token, null, null)
            }
            else -> {

                val loginCallback = object : FacebookCallback<LoginResult> {
                    override fun onSuccess(loginResult: LoginResult?) {
                        // Handle success
                        val facebookAccessToken = loginResult?.accessToken?.token
                        if (facebookAccessToken != null) {
                            resultListener.onSignInSuccess("facebook", facebookAccessToken, null, null)

                        } else {
                            resultListener.onSignInError("facebook", null,
                                    UsageEvent.EventDataType.empty_token.name)
                        }
                    }

                    override fun onError(exception: FacebookException) {
                        resultListener.onSignInError("facebook", null, exception.message)
                    }

                    override fun onCancel() {
                        resultListener.onSignInCancelled(AccountSignInHelper.SignInMethod.facebook)
                    }
                }
                LoginManager.getInstance().registerCallback(callbackManager, loginCallback)

                // The config value is a comma-separated list, so "email,public_profile" gives two
                // permissions; spaces around commas are not trimmed.
                val permissions = ConfigLoader.getConfig().facebookSingleSignOnReadPermissions.split(',')
                LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
            }
        }
    }

    override fun onActivityResult(activity: Activity, reqCode: Int, resultCode: Int, data: Intent?): Boolean {
        return callbackManager.onActivityResult(reqCode, resultCode, data)
    }
}
