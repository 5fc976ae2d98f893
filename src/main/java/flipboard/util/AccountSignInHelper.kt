package flipboard.util

import app.events.AdSubscriber
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import onboarding.TermsManager

/**
 * Signs the user in to an account of the app's own: with a username or email and password, or with
 * a token from another service's sign-in; on success the account's user becomes the app's user.
 */
object AccountSignInHelper {

    enum class SignInMethod {
        flipboard,
        google,
        facebook,
        twitter,
        samsung
    }

    interface SignInListener {
        fun onSignInSuccess(signInMethod: SignInMethod, isExistingUser: Boolean, userCredential: Credentials?)
        fun onSignInError(errorMessage: String?, userCredential: Credentials?)
    }

    /**
     * A username (or email) with its password, typed in or offered by the saved credentials; [id] is
     * the id token that came with an offered credential.
     */
    class Credentials(
        val username: String,
        val name: String?,
        val password: String,
        val id: String?,
        private val smartLockEnabled: Boolean,
        val isSaved: Boolean
    ) {
        fun isSmartLockEnabled() = smartLockEnabled
    }

    /** True until the user has an account and has filled in its details. */
    @JvmStatic
    fun isAccountSetupPending() = FlipboardManager.instance.user.isNotLoggedIn ||
        FlipboardManager.instance.appPreferences.getBoolean("pref_pending_account_details", false)

    /** Signing in is offered to a user who has no account yet. */
    @JvmStatic
    fun isAccountLoginEnabled() = FlipboardManager.instance.user.isNotLoggedIn

    @JvmStatic
    fun trackActivatedEvent(navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
    }

    fun trackSignInFailure(errorType: String?, method: SignInMethod, isLoginOnly: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.firstlaunch)
            .set(UsageEvent.CommonEventData.target_id, method)
            .set(UsageEvent.CommonEventData.type, errorType)
            .set(UsageEvent.CommonEventData.method, if (isLoginOnly) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
            .set(UsageEvent.CommonEventData.success, 0)
            .submit()
    }

    /** The sign-in method behind a service's id as the sign-in handlers name it. */
    fun signInMethodForService(serviceId: String) = when (serviceId) {
        "googleplus" -> SignInMethod.google
        "facebook" -> SignInMethod.facebook
        "twitter" -> SignInMethod.twitter
        "samsung" -> SignInMethod.samsung
        else -> SignInMethod.flipboard
    }

    /**
     * Signs in to an existing account; [forgetCurrentAccount] has the server drop the account the
     * app used until now.
     */
    fun login(usernameOrEmail: String, password: String, credentialId: String?, forgetCurrentAccount: Boolean, listener: SignInListener) =
        signInWithCredential(Credentials(usernameOrEmail, null, password, credentialId, credentialId != null, false), forgetCurrentAccount, listener)

    fun signInWithCredential(credential: Credentials, forgetCurrentAccount: Boolean, listener: SignInListener) =
        signIn(network().login(credential.username, credential.password, forgetCurrentAccount), SignInMethod.flipboard, credential, listener) { true }

    /** Makes a new account for the current user; the credential's id token goes along to vouch for the email. */
    fun createAccount(email: String, password: String, realName: String?, credentialId: String?, listener: SignInListener) =
        signIn(network().connect(email, realName, password, null, null, credentialId), SignInMethod.flipboard,
            Credentials(email, realName, password, credentialId, credentialId != null, false), listener) { false }

    /**
     * Signs in with another service's token: only to an existing account when [isLoginOnly], else
     * the server makes an account for the current user unless the token belongs to another one.
     */
    fun signInWithServiceToken(serviceId: String, token: String, tokenType: String?, apiServerUrl: String?, isLoginOnly: Boolean, listener: SignInListener) {
        val request = if (isLoginOnly) {
            network().loginWithSsoToken(serviceId, token, tokenType, apiServerUrl)
        } else {
            network().connectWithSsoToken(serviceId, token, tokenType, apiServerUrl)
        }
        signIn(request, signInMethodForService(serviceId), null, listener) { otherUser -> isLoginOnly || otherUser }
    }

    /** After a sign-in that began outside the first launch, a new account gets the first-launch sections. */
    fun setupAccountAfterLogin(loggedIntoExistingAccount: Boolean, navFrom: String) {
        if (!loggedIntoExistingAccount) {
            TermsManager.loadFirstLaunchConfig()?.let { FlipboardManager.instance.user.addFirstRunSections(it, 0, navFrom) }
        }
    }

    private fun network() = FlipboardManager.instance.flapClient.network

    /**
     * A refusal from the server reaches the listener with the credential (it failed to
     * authenticate), a failed request without it.
     */
    private fun signIn(request: Observable<UserInfo>, method: SignInMethod, credential: Credentials?, listener: SignInListener,
                       isExistingUser: (otherUser: Boolean) -> Boolean) {
        request.subscribeOnIo()
            .observeOnMainThread()
            .subscribe(object : AdSubscriber<UserInfo>() {
                override fun onNext(t: UserInfo) {
                    val info = t.get()
                    if (t.success && !info.empty()) {
                        listener.onSignInSuccess(method, isExistingUser(setUpUser(info)), credential)
                    } else {
                        listener.onSignInError(t.errormessage, credential)
                    }
                }

                override fun onError(e: Throwable) {
                    listener.onSignInError(null, null)
                }
            })
    }

    /**
     * Makes the user of [info] the app's user, with the accounts and magazines the server sent, and
     * fetches its state. The current user takes the uid when it has none or the same; another user
     * gets a session of its own, and the old one uploads what it still holds and drops its rows.
     * Returns whether the user is another than the current one.
     */
    private fun setUpUser(info: UserInfo): Boolean {
        val manager = FlipboardManager.instance
        val current = manager.user
        val uid = info.userid.toString()
        val otherUser = current.hasUid() && current.uid != uid
        val user = if (otherUser) {
            UserSession(uid).also {
                manager.switchUser(it)
                current.ensureSynced()
            }
        } else {
            current.also { it.setUid(uid) }
        }
        user.updateAccounts(info.myServices)
        user.setMagazines(info.magazines)
        user.syncUserState()
        return otherUser
    }
}
