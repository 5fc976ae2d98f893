/*
 * Owns one optional handler per sign-in provider and routes sign-in calls and activity results to
 * them. The host calls the start*SignIn methods first to create the handlers it can offer, and
 * each returns whether that provider is usable. signIn then dispatches to the created handler, and
 * onActivityResult offers each result to the handlers until one claims it. The credential methods
 * go only through the Google handler; when it is absent they do nothing or complete at once.
 */
package flipboard.service.auth

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInHelper
import flipboard.util.FirstLaunchDialogs
import flipboard.util.FlipboardTvHelper

class SignInManager(
        private val activity: FlipboardActivity,
        private val isSsoEnabled: Boolean,
        private val signInListener: SignInResultListener

) {

    /**
     * All four stay null until the matching start method creates them; while a handler is null,
     * signIn for that method starts nothing.
     */
    private var googleSignInHandler: GoogleSignInHandler? = null
    private var facebookSignInHandler: FacebookSignInHandler? = null
    private var twitterProvider: TwitterLoginProvider? = null
    private var samsungSignInHandler: SamsungSignInHandler? = null

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Handlers are asked in this order, and the first that returns true ends the loop, so
        // later handlers never see a result already claimed.
        val signInHandlers = listOfNotNull(facebookSignInHandler, googleSignInHandler, twitterProvider, samsungSignInHandler)
        for (signInHandler in signInHandlers) {
            if (signInHandler.onActivityResult(activity, requestCode, resultCode, data)) {
                return true
            }
        }
        return false
    }

    /**
     * @return false if the device is offline, true otherwise.
     */
    fun signIn(method: AccountSignInHelper.SignInMethod,
               isEnter: Boolean,
               isFromPrompt: Boolean,
               navFrom: String): Boolean {
        FirstLaunchDialogs.submitTapActionEvent(isEnter, navFrom, method)
        // When offline, the dialog is shown, the failure is tracked with the no_network type and
        // no handler is started.
        return if (FirstLaunchDialogs.showNoNetworkDialogIfOffline(activity)) {
            AccountSignInHelper.trackSignInFailure(UsageEvent.EventDataType.no_network.name, method, isFromPrompt)
            false

        } else {
            when (method) {
                AccountSignInHelper.SignInMethod.google -> googleSignInHandler
                AccountSignInHelper.SignInMethod.facebook -> facebookSignInHandler
                AccountSignInHelper.SignInMethod.twitter -> twitterProvider
                AccountSignInHelper.SignInMethod.samsung -> samsungSignInHandler
                // The flipboard method has no handler here, so nothing starts, yet the call still
                // returns true.
                AccountSignInHelper.SignInMethod.flipboard -> null
            }?.startSignIn(activity)
            true
        }
    }

    fun deleteCredential(userCredential: AccountSignInHelper.Credentials) {
        googleSignInHandler?.deleteCredential(userCredential.username)
    }

    fun startFacebookSignIn(): Boolean {
        facebookSignInHandler = FacebookSignInHandler(signInListener)
        return true
    }

    fun startGoogleSignIn(requestCode: Int): Boolean {
        val isGooglePlayServicesAvailable = GoogleSignInHandler.isAvailable(activity)
        if (isGooglePlayServicesAvailable) {
            googleSignInHandler = GoogleSignInHandler(activity, GoogleSignInHandler.AuthScope.SignInOnly, requestCode, signInListener)
        }
        return isGooglePlayServicesAvailable
    }

    fun startSamsungSignIn(requestCode: Int, samsungAccountRequestCode: Int): Boolean {
        // Offered when either the thanks check or the SSO flag holds and the app is available. For
        // example, with SSO off, the thanks check true and the app installed, the handler is
        // created.
        val shouldShow = (FlipboardTvHelper.shouldShowThanks() || isSsoEnabled) && SamsungSignInHandler.isAvailable(activity)
        if (shouldShow) {
            samsungSignInHandler = SamsungSignInHandler(requestCode, samsungAccountRequestCode, signInListener)
        }
        return shouldShow
    }

    fun startTwitterSignIn(): Boolean {
        twitterProvider = TwitterLoginProvider(signInListener)
        return true
    }

    fun requestCredential(isFromPrompt: Boolean, requestCode: Int, hintRequestCode: Int, credentialResultListener: CredentialManager.CredentialCallback): Boolean {
        // The result depends only on whether the Google handler exists, so it is true even when
        // the offline dialog stops the retrieval.
        val showExistingCredentials = googleSignInHandler != null
        if (showExistingCredentials) {
            if (FirstLaunchDialogs.showNoNetworkDialogIfOffline(activity)) {
                AccountSignInHelper.trackSignInFailure(UsageEvent.EventDataType.no_network.name, AccountSignInHelper.SignInMethod.flipboard, isFromPrompt)
            } else {
                googleSignInHandler?.retrieveCredential(activity, requestCode, hintRequestCode, credentialResultListener)
            }
        }

        return showExistingCredentials
    }

    fun storeCredentialWithCallback(userCredential: AccountSignInHelper.Credentials?, requestCode: Int, onCredentialSaveComplete: () -> Unit) {
        // The local copy lets the nullable property be smart-cast.
        val googleSignInHandler = googleSignInHandler
        if (googleSignInHandler != null && userCredential != null) {
            googleSignInHandler.saveCredential(activity, userCredential.username, userCredential.password, requestCode, onCredentialSaveComplete)

        } else {
            // Without a handler or a credential the callback runs at once, so the caller's flow
            // still continues.
            onCredentialSaveComplete()
        }
    }
}
