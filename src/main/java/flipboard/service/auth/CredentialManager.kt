/*
 * Wraps the Play services credentials client to retrieve, save and delete stored sign-in
 * credentials for an activity. retrieveCredential first asks the client for a stored credential
 * without any UI. If that fails, it either launches a resolution prompt or falls back to a hint
 * picker that offers Google accounts. Each launched prompt records its request code and its
 * listener or callback in fields. The host must pass its activity results to handleActivityResult,
 * which routes each result by the stored code and then resets that state. Only one listener is
 * held at a time, so starting a new prompt replaces the one waiting.
 */
package flipboard.service.auth

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.auth.api.credentials.CredentialsApi
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import flipboard.util.AccountSignInHelper
import flipboard.util.AccountSignInHelper.SignInMethod

open class CredentialManager(activity: FragmentActivity) {

    /**
     * onCredentialFound gets a usable credential. onProviderFallback fires when the user cancels
     * the retrieve prompt. onCredentialError covers failures and also receives the hint picker's
     * result, which may carry parsed credentials.
     */
    interface CredentialCallback {
        fun onCredentialFound(credentials: AccountSignInHelper.Credentials)
        fun onProviderFallback(method: SignInMethod)
        fun onCredentialError(credential: AccountSignInHelper.Credentials?)
    }

    private val client = Credentials.getClient(activity)
    /**
     * A value of -1 means no prompt of that kind is outstanding. Each code is set just before its
     * prompt launches and is reset to -1 once its result has been handled.
     */
    private var retrieveRequestCode = -1
    private var hintRequestCode = -1
    private var saveRequestCode = -1
    /**
     * This listener is shared by the retrieve prompt and the hint picker, so whichever of them
     * launched last owns it.
     */
    private var pendingListener: CredentialCallback? = null
    /**
     * This holds the save completion that is deferred while the save confirmation prompt is
     * showing.
     */
    private var pendingCallback: (() -> Unit)? = null

    init {
        // This stops the client from signing in automatically, so later requests do not complete
        // without the user choosing an account.
        client.disableAutoSignIn()
    }

    /**
     * Reads the Credential parcelable from the result intent and returns null when either the
     * intent or the extra is missing. The password defaults to an empty string, and
     * fromSavedCredential tells stored credentials apart from hints.
     */
    private fun parseCredential(data: Intent?, fromSavedCredential: Boolean): AccountSignInHelper.Credentials? {
        data?.let {
            val credentials: Credential? = it.getParcelableExtra("com.google.android.gms.credentials.Credential")
            credentials?.let {
                // Only the first ID token is used. The value is null when the credential carries
                // no tokens.
                val idToken = it.idTokens.firstOrNull()?.idToken
                val username = it.id
                val name = it.name
                val password = it.password ?: ""
                return AccountSignInHelper.Credentials(username, name, password, idToken, true, fromSavedCredential)
            }
        }

        return null
    }

    private fun startHintPicker(activity: Activity,
            requestCode: Int, listener: CredentialManager.CredentialCallback) {
        // The request asks for Google accounts, with an ID token, email identifiers and a cancel
        // button on the picker.
        val hintRequest = HintRequest.Builder().apply {
            setHintPickerConfig(CredentialPickerConfig.Builder().apply {
                setShowCancelButton(true)
            }.build())
            setIdTokenRequested(true)
            setEmailAddressIdentifierSupported(true)
            setAccountTypes("https://accounts.google.com")
        }.build()
        val intent = client.getHintPickerIntent(hintRequest)
        try {
            // The listener and request code are stored before launching so that
            // handleActivityResult can route the result. If the launch throws, the listener is
            // cleared and the error is reported with no credentials.
            pendingListener = listener
            hintRequestCode = requestCode
            activity.startIntentSenderForResult(
                    intent.intentSender, hintRequestCode, null, 0, 0, 0)
        } catch (e: IntentSender.SendIntentException) {
            pendingListener = null
            listener.onCredentialError(null)
        }
    }

    /**
     * The credential is built from the identifier alone. The optional callback receives true only
     * if the client's delete task succeeds.
     */
    fun deleteCredential(usernameOrEmail: String, callback: ((Boolean) -> Unit)? = null) {
        val credential = Credential.Builder(usernameOrEmail).build()
        client.delete(credential).addOnCompleteListener(DeleteCallbackListener<Void>(callback))
    }

    /**
     * Returns true when requestCode matches a prompt this class launched, and false so the caller
     * can route the result elsewhere. The branches are checked in order, so if stored codes
     * coincide, the retrieve branch wins.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        when(requestCode) {
            retrieveRequestCode -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        // RESULT_OK with no readable credential in the intent is reported as an
                        // error.
                        val credential = parseCredential(data, true)
                        if (credential != null) {
                            pendingListener?.onCredentialFound(credential)
                        } else {
                            pendingListener?.onCredentialError(null)
                        }
                    }
                    Activity.RESULT_CANCELED -> {
                        // When the user cancels the saved-credential prompt, the listener is told
                        // to fall back to the flipboard sign-in method.
                        pendingListener?.onProviderFallback(SignInMethod.flipboard)
                    }
                    // Credential picker result code
                    CredentialsApi.ACTIVITY_RESULT_OTHER_ACCOUNT -> {
                        pendingListener?.onCredentialError(null)
                    }
                }

                // The state is cleared for every result code, including codes not matched above,
                // which invoke no callback.
                pendingListener = null
                retrieveRequestCode = -1
                return true
            }

            hintRequestCode -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val credentials = parseCredential(data, false)
                        // A successful hint pick is reported through onCredentialError. It carries
                        // the parsed hint, marked as not from a saved credential, or null if the
                        // intent has no credential.
                        pendingListener?.onCredentialError(credentials)
                    }
                    // Credential picker result codes
                    CredentialsApi.ACTIVITY_RESULT_OTHER_ACCOUNT,
                    CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE -> {
                        pendingListener?.onCredentialError(null)
                    }
                }

                // A cancelled hint picker matches no case, so it only clears the state and does
                // not call the listener.
                pendingListener = null
                hintRequestCode = -1
                return true
            }

            saveRequestCode -> {
                // The save completion runs whatever the resultCode is.
                pendingCallback?.invoke()
                pendingCallback = null
                saveRequestCode = -1
                return true
            }
        }

        return false
    }

    fun retrieveCredential(activity: Activity, requestCode: Int,
            fallbackRequestCode: Int, resultListener: CredentialCallback) {
        // The request only covers password-based credentials.
        val credentialRequest = CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .build()

        client.request(credentialRequest).addOnCompleteListener(object : OnCompleteListener<CredentialRequestResponse> {
            override fun onComplete(task: Task<CredentialRequestResponse>) {
                // A failed task yields null here, so it takes the same path as a successful task
                // with no credential.
                val credential = if (task.isSuccessful) {
                    task.result?.credential
                } else {
                    null
                }

                if (credential != null) {
                    val idToken = credential.idTokens.firstOrNull()?.idToken
                    val username = credential.id
                    val name = credential.name
                    val password = credential.password ?: ""
                    // A credential returned directly is reported as found and is marked as coming
                    // from saved credentials.
                    resultListener.onCredentialFound(
                            AccountSignInHelper.Credentials(username, name, password, idToken, true, true))
                } else {
                    val exception = task.exception
                    // A SIGN_IN_REQUIRED status is handled like a non-resolvable failure. Both go
                    // straight to the hint picker rather than a resolution prompt.
                    if (exception is ResolvableApiException &&
                            exception.statusCode != CommonStatusCodes.SIGN_IN_REQUIRED) {
                        // Attempt to launch a credentials prompt.
                        try {
                            pendingListener = resultListener
                            retrieveRequestCode = requestCode
                            exception.startResolutionForResult(activity, retrieveRequestCode)
                        } catch (e: IntentSender.SendIntentException) {
                            // The hint picker uses fallbackRequestCode, so its result reaches the
                            // hint branch of handleActivityResult.
                            startHintPicker(activity, fallbackRequestCode, resultListener)
                        }
                    } else {
                        startHintPicker(activity, fallbackRequestCode, resultListener)
                    }
                }
            }

        })
    }

    /**
     * Saves a username and password. When the client needs the user to confirm, the completion is
     * deferred until handleActivityResult sees saveRequestCode. In every other outcome, including
     * a failed save or a failed launch, the completion runs at once.
     */
    fun saveCredential(activity: Activity,
            username: String, password: String?, requestCode: Int, onCredentialSaveComplete: () -> Unit) {
        client.save(
                Credential.Builder(username).apply {
                    setPassword(password)
                }.build()).addOnCompleteListener(object : OnCompleteListener<Void> {
            override fun onComplete(task: Task<Void>) {
                val exception = task.exception
                if (exception is ResolvableApiException) {
                    try {
                        pendingCallback = onCredentialSaveComplete
                        saveRequestCode = requestCode
                        exception.startResolutionForResult(activity, saveRequestCode)
                    } catch (e: IntentSender.SendIntentException) {
                        onCredentialSaveComplete()
                    }
                } else {
                    onCredentialSaveComplete()
                }
            }
        })
    }
}
