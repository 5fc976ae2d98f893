/*
 * Signs in with Google by launching the sign-in client's intent and turning the returned account
 * into a server auth code for the listener. The client is built lazily from the scope chosen at
 * construction. startSignIn first signs out any cached account and then starts the activity with
 * requestCode, and onActivityResult reads the result. Result handling is shared with the inherited
 * CredentialManager, whose handleActivityResult is checked first, and a sign-out follows each
 * RESULT_OK result.
 */
package flipboard.service.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInHelper

class GoogleSignInHandler(private val activity: FragmentActivity,
                          authScope: AuthScope,
                          private val requestCode: Int,
                          private val resultListener: SignInResultListener)
    : CredentialManager(activity), SignInHandler {

    enum class AuthScope {
        SignInOnly,
        YouTube,
    }

    /**
     * Built on first access rather than at construction, reading authScope from the constructor
     * argument.
     */
    private val googleSignInClient: GoogleSignInClient by lazy {

        val options = with(GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)) {
            requestEmail()
            requestProfile()
            // The true flag asks for a fresh server auth code that can be exchanged for a refresh
            // token.
            requestServerAuthCode("YOUR_GOOGLE_SERVER_CLIENT_ID", true)

            when (authScope) {
                AuthScope.SignInOnly -> {
                    // nothing
                }
                AuthScope.YouTube -> {
                    requestScopes(Scope("https://www.googleapis.com/auth/youtube"))
                }
            }
            build()
        }

        GoogleSignIn.getClient(activity, options)
    }

    override fun startSignIn(activity: Activity) {
        // Signing out first means the flow starts with no last signed-in account.
        signOutThen {
            activity.startActivityForResult(googleSignInClient.signInIntent, requestCode)
        }
    }

    override fun onActivityResult(activity: Activity, reqCode: Int, resultCode: Int, data: Intent?): Boolean {

        val googleProviderName = "googleplus"

        when {
            // Results claimed by the inherited credential handling stop here.
            handleActivityResult(reqCode, resultCode, data) -> return true

            // Any result code with this requestCode is claimed and returns true, even codes that
            // neither branch handles.
            reqCode == requestCode -> when (resultCode) {
                Activity.RESULT_OK -> {
                    val credentials = GoogleSignIn.getSignedInAccountFromIntent(data)
                    try {
                        // getResult throws ApiException when sign-in failed; its status code is
                        // turned into a readable name for the error report.
                        val result = if (credentials != null) credentials.getResult(ApiException::class.java) else null
                        val serverAuthCode = result?.serverAuthCode

                        if (serverAuthCode != null) {
                            resultListener.onSignInSuccess(googleProviderName, serverAuthCode, "authCode", null)
                        } else {
                            resultListener.onSignInError(googleProviderName, null, UsageEvent.EventDataType.empty_token.name)
                        }

                    } catch (e: ApiException) {
                        resultListener.onSignInError(googleProviderName, null, GoogleSignInStatusCodes.getStatusCodeString(e.statusCode))
                    }
                    // Runs after success and failure alike, with no callback, so the account is
                    // signed out once the auth code has been read.
                    signOutThen()
                }
                Activity.RESULT_CANCELED -> {
                    resultListener.onSignInCancelled(AccountSignInHelper.SignInMethod.google)
                }
            }

            else -> return false
        }

        return true
    }

    private fun signOutThen(callback: (() -> Unit)? = null) {
        if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
            // OnCompleteListener fires whether the sign-out task succeeds or fails, so the
            // callback runs in both cases.
            googleSignInClient.signOut().addOnCompleteListener(ResultCallback<Void>(callback))
        } else {
            callback?.invoke()
        }
    }

    class ResultCallback<R>(private val callback: (() -> Unit)?) : OnCompleteListener<Void> {

        override fun onComplete(task: Task<Void>) {
            callback?.invoke()
        }
    }

    companion object {
        /**
         * True only when Play services report SUCCESS; startGoogleSignIn checks this before
         * building the handler.
         */
        fun isAvailable(context: Context): Boolean {
            return GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        }
    }
}
