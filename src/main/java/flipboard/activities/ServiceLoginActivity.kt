/*
 * Runs one service sign-in as a short-lived screen. onCreate picks the sign-in route for the
 * service, and the sign-in manager or the web view reports back through the SignInResultListener
 * callbacks. A token from a successful sign-in is exchanged with the API for the user's updated
 * accounts. Activity results must reach the sign-in manager first, because the Google and Samsung
 * routes answer through them. A missing service, a failed start, a cancel, an error and the
 * server's answer each end with finish(), and RESULT_OK is set only after the accounts were
 * updated.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import app.events.AdSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.model.UserInfo
import flipboard.service.FlapBaseUrlOverride
import flipboard.service.FlipboardManager
import flipboard.service.auth.SignInManager
import flipboard.service.auth.SignInResultListener
import flipboard.util.AccountSignInHelper

/**
 * Signs the user in to the service named by the "service" extra through that service's sign-in
 * handler (a service without one, on its own login page), then adds the service account to the
 * user with the token it gave. Ends with RESULT_OK once the account is added, and opens the
 * service's section first when "viewSectionAfterSuccess" (default true) asks for it.
 */
class ServiceLoginActivity : FlipboardActivity(), SignInResultListener {

    private lateinit var service: String
    private lateinit var signInManager: SignInManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the service extra, return finish() leaves onCreate at once, before signInManager
        // is set.
        service = intent.getStringExtra("service") ?: return finish()
        signInManager = SignInManager(this, false, this)
        val method = AccountSignInHelper.signInMethodForService(service)
        // The when covers every SignInMethod, so a new method needs a branch here. Each start
        // returns whether it began.
        val started = when (method) {
            AccountSignInHelper.SignInMethod.twitter -> signInManager.startTwitterSignIn()
            AccountSignInHelper.SignInMethod.facebook -> signInManager.startFacebookSignIn()
            AccountSignInHelper.SignInMethod.google -> signInManager.startGoogleSignIn(REQUEST_CODE_GOOGLE)
            AccountSignInHelper.SignInMethod.samsung -> signInManager.startSamsungSignIn(REQUEST_CODE_SAMSUNG, REQUEST_CODE_SAMSUNG_ACCOUNT)
            AccountSignInHelper.SignInMethod.flipboard -> startWebSignIn()
        }
        val navFrom = intent.getStringExtra("extra_usage_login_opened_from") ?: ""
        // Because || stops at the first true, signIn runs only when the start returned true.
        // Either one returning false ends the screen.
        if (!started || !signInManager.signIn(method, false, true, navFrom)) {
            finish()
        }
    }

    /**
     * Shows the service's login page, which the API server serves at services/<service>/login; the
     * page ends at services/<service>/done with the service's token.
     */
    private fun startWebSignIn(): Boolean {
        // A trailing slash is trimmed so the path has a single separator: a base of "api/" gives
        // "api/services/<service>".
        val base = FlapBaseUrlOverride.currentBaseUrl().trimEnd('/') + "/services/" + service
        val webView = WebView(this)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Any other URL loads in the web view as usual; only one starting with the done
                // path is intercepted.
                if (!url.startsWith("$base/done")) return false
                val token = Uri.parse(url).getQueryParameter("token")
                // The token goes to onSignInSuccess as if a provider had returned it. A done URL
                // with no token ends the screen without a result.
                if (token == null) finish() else onSignInSuccess(service, token, null, null)
                return true
            }
        }
        setContentView(webView)
        webView.loadUrl("$base/login")
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The sign-in manager sees the result first; only a result it did not take reaches the
        // superclass.
        if (!signInManager.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onSignInSuccess(providerName: String, accessToken: String, authCode: String?, apiServerUrl: String?) {
        // The exchange runs on the IO scheduler, and its answer arrives on the main thread, where
        // the intent, startActivity and finish are used.
        FlipboardManager.instance.flapClient.network.loginServiceWithToken(service, accessToken, null)
            .subscribeOnIo()
            .observeOnMainThread()
            .subscribe(object : AdSubscriber<UserInfo>() {
                override fun onNext(t: UserInfo) {
                    val info = t.get()
                    // A failed answer or empty user info still finishes, but without RESULT_OK, so
                    // the caller gets Android's default cancelled result.
                    if (t.success && !info.empty()) {
                        FlipboardManager.instance.user.updateAccounts(info.myServices)
                        if (intent.getBooleanExtra("viewSectionAfterSuccess", true)) {
                            // The section opens before this screen finishes and uses the same
                            // opened-from value as the sign-in.
                            startActivity(SectionActivity.createIntent(this@ServiceLoginActivity, service,
                                    intent.getStringExtra("extra_usage_login_opened_from") ?: "", null, null, false))
                        }
                        setResult(Activity.RESULT_OK)
                    }
                    finish()
                }

                // A network or server error ends the screen the same way as a failed answer.
                override fun onError(e: Throwable) {
                    finish()
                }
            })
    }

    override fun onSignInCancelled(method: AccountSignInHelper.SignInMethod) {
        finish()
    }

    override fun onSignInError(providerName: String, message: String?, errorType: String?) {
        finish()
    }

    private companion object {
        /**
         * These codes come back through onActivityResult, which hands them to the sign-in manager.
         */
        const val REQUEST_CODE_GOOGLE = 301
        const val REQUEST_CODE_SAMSUNG = 302
        const val REQUEST_CODE_SAMSUNG_ACCOUNT = 303
    }
}
