package flipboard.service.auth

import flipboard.util.AccountSignInHelper

/**
 * Receives one outcome per sign-in attempt: a token on success, a cancel with its method, or an
 * error.
 */
interface SignInResultListener {
    fun onSignInSuccess(providerName: String, accessToken: String, authCode: String?, apiServerUrl: String?)
    fun onSignInCancelled(method: AccountSignInHelper.SignInMethod)
    fun onSignInError(providerName: String, message: String?, errorType: String?)
}
