/*
 * Runs the account sign-in and sign-up screen, which moves through three pages: a buttons page
 * with third-party sign-in and email choices, an email page, and a details page for new accounts.
 * On the email page, the text is checked over the network, and the answer decides whether the
 * password field asks for a new account's password or for a login password. Third-party,
 * stored-credential and email sign-ins all end in the same success or error handlers. A new
 * account is sent to the details page, and an existing one finishes at once with a result intent
 * and a login event. LoginViewModel keeps the page, input step, stored credential id and a
 * completion flag, which onDestroy reads to decide whether to log an abandoned flow.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import com.rengwuxian.materialedittext.validation.METValidator
import com.rengwuxian.materialedittext.validation.RegexpValidator
import flipboard.app.R
import flipboard.events.ExistingUserLoginEvent
import flipboard.events.LoginEvent
import flipboard.events.LoginEventBus
import flipboard.events.NewUserLoginEvent
import flipboard.gui.AvatarPicker
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.bindColor
import flipboard.gui.bindInt
import flipboard.gui.section.hookupNav
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.model.UserInfo
import flipboard.service.ConfigLoader
import flipboard.service.Dialogs
import flipboard.service.FlipboardManager
import flipboard.service.resolveNonFlipUrl
import flipboard.service.updateAccountDetails
import flipboard.service.auth.CredentialManager
import flipboard.service.auth.SignInManager
import flipboard.service.auth.SignInResultListener
import app.util.DisplayUtil
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.events.AdSubscriber
import app.util.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInHelper
import flipboard.util.FirstLaunchDialogs
import flipboard.util.FirstLaunchHelper
import flipboard.util.bindToActivity
import flipboard.util.NavigationUtil

class AccountLoginActivity : FlipboardActivity(), AccountSignInHelper.SignInListener, SignInResultListener {

  /**
   * Created in onCreate before any click handler can use it, and it also receives forwarded
   * activity results.
   */
  private lateinit var loginHelper: SignInManager
  private val contentLayout: View by bindView(R.id.sign_up_flipper)
  private val viewFlipper: ViewFlipper by bindView(R.id.sign_up_flipper)
  private val buttonsViewStub: ViewStub by bindView(R.id.sign_up_buttons_stub)
  private val buttonsViewStubNew: ViewStub by bindView(R.id.sign_up_buttons_stub_new)
  private val skipButton: View by bindView(R.id.sign_up_skip_button)
  private val buttonsHeaderTextView: TextView by bindView(R.id.sign_up_buttons_header_text_view)
  private val buttonsSubheaderTextView: TextView by bindView(R.id.sign_up_buttons_subheader_text_view)
  private val emailButton: IconButton by bindView(R.id.sign_up_email_button)
  private val googleSsoButton: View by bindView(R.id.sign_up_google_button)
  private val facebookSsoButton: View by bindView(R.id.sign_up_facebook_button)
  private val twitterSsoButton: View by bindView(R.id.sign_up_twitter_button)
  private val samsungSsoButton: View by bindView(R.id.sign_up_samsung_button)
  private val tosAndPrivacyTextView: TextView by bindView(R.id.sign_up_tos_and_privacy_text_view)
  private val emailHeaderTextView: TextView by bindView(R.id.sign_up_header_text_view)
  private val emailSubheaderTextView: TextView by bindView(R.id.sign_up_subheader_text_view)
  private val usernameOrEmailInputLayout: TextInputLayout by bindView(R.id.sign_up_username_input_layout)
  private val usernameOrEmailEditText: EditText by bindView(R.id.sign_up_username_edit_text)
  private val avatarImageView: ImageView by bindView(R.id.sign_up_avatar_imageview)
  private val fullNameEditText: FLEditText by bindView(R.id.sign_up_full_name_edit_text)
  private val usernameEditText: UsernameEditText by bindView(R.id.sign_up_edit_text)
  private val passwordInputLayout: TextInputLayout by bindView(R.id.sign_up_password_input_layout)
  private val passwordEditText: EditText by bindView(R.id.sign_up_password_edit_text)
  private val helpLinkTextView: TextView by bindView(R.id.sign_up_help_link_text_view)
  private val emailNextButton: IconButton by bindView(R.id.sign_up_email_next_button)
  private val detailsNextButton: IconButton by bindView(R.id.sign_up_details_next_button)

  /**
   * Login-only mode changes the headers, the email step used as the default, and the handling of a
   * "valid" email check, which then cannot lead to sign-up.
   */
  private var isLoginOnly = false
  private var isFirstLaunch = false
  private var initializedFromBriefing = false

  private lateinit var avatarChooserComponent: AvatarPicker
  /**
   * Passed to every usage and navigation call; it stays "unknown" when the launching intent
   * carries no value.
   */
  private var navFrom: String = "unknown"
  private val maxFullNameLength by bindInt(R.integer.max_full_name_length)
  private val enabledButtonColor by bindColor(R.color.sign_up_enabled_button_text)
  private val disabledButtonColor by bindColor(R.color.sign_up_disabled_button_text)

  private val requiredFieldError by bindString(R.string.sign_up_required_field_error)
  private val invalidUsernameError by bindString(R.string.sign_up_invalid_username_error)
  private val invalidEmailError by bindString(R.string.sign_up_invalid_email_error)
  /**
   * Lazy because it needs both the activity's resources and the loaded config to format the
   * minimum length into the message.
   */
  private val passwordLengthError by lazy { getString(R.string.sign_up_password_character_limit_error, ConfigLoader.getConfig().passwordMinLength) }
  private val fullNameLengthError by bindString(R.string.sign_up_full_name_length_error)
  private val loginButtonText by bindString(R.string.sign_up_submit_login_button_text)
  private val signUpButtonText by bindString(R.string.sign_up_next_button_text)

  /**
   * Reassigned in onCreate from isLoginOnly before the first setInputState call; the watchers and
   * handlers read it only when they run.
   */
  private var defaultInputState: LoginStep = LoginStep.INPUT_EMAIL
  /**
   * Obtained through ViewModelProvider, so its page and step outlive the activity being recreated,
   * and onCreate restores them.
   */
  private val viewModel by lazy { ViewModelProvider(this).get(LoginViewModel::class.java) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Opened from the first run too: the base class must not redirect it to the first run's start.
    firstLaunchCheckEnabled = false
    applyDefaultTransition = false
    setContentView(R.layout.account_login)

    isLoginOnly = intent.getBooleanExtra(EXTRA_IS_LOGIN_ONLY, false)
    isFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
    initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false)
    intent.getStringExtra(EXTRA_NAV_FROM)?.let {
      navFrom = it
    }

    // Only the first buttons stub is inflated here; the second stub stays uninflated.
    buttonsViewStub.inflate()

    // Without this extra the skip button is hidden. With it, skipping returns RESULT_OK with no
    // data, so the caller's LoginResult reports success but not logged in.
    if (intent.getBooleanExtra(EXTRA_SHOW_SKIP_BUTTON, false)) {
      skipButton.setOnClickListener {
        setResult(Activity.RESULT_OK)
        finish()
      }
    } else {
      skipButton.visibility = View.GONE
    }

    tosAndPrivacyTextView.hookupNav(navFrom)
    val loginHelper = SignInManager(this, initializedFromBriefing || FlipboardManager.instance.isSetupDone, this)
    this.loginHelper = loginHelper
    // Each start call's boolean decides whether its provider is offered at all: a false return
    // hides that button.
    if (!loginHelper.startGoogleSignIn(131)) {
      googleSsoButton.visibility = View.GONE
    }
    if (!loginHelper.startFacebookSignIn()) {
      facebookSsoButton.visibility = View.GONE
    }
    if (!loginHelper.startTwitterSignIn()) {
      twitterSsoButton.visibility = View.GONE
    }
    if (!loginHelper.startSamsungSignIn(
            133,
            134
        )
    ) {
      samsungSsoButton.visibility = View.GONE
    }

    val actionType = intent.getIntExtra(EXTRA_BRIEFING_ACTION_TYPE, -1)
    val actionName = intent.getStringExtra(EXTRA_BRIEFING_TOPIC_NAME)

    // Example: action type 1 with a topic name formats the story template with that name, type 1
    // without a name falls back to the default story text, type 2 always uses the topic text, and
    // any other value, including the -1 default, uses the login-only or general header.
    buttonsHeaderTextView.text = when (actionType) {
      1 -> actionName?.let { topicName ->
        StringFormatter.format(
            getString(R.string.sign_up_login_story_like_template),
            topicName
        )
      } ?: getString(R.string.sign_up_login_story_like_default)

      2 -> getString(R.string.sign_up_login_topic_like_default)

      else -> getString(
          if (isLoginOnly) {
            R.string.sign_up_login_header_default_login
          } else {
            R.string.sign_up_login_header_default
          }
      )
    }
    // Both briefing action types share the templated subheader whenever a topic name is present.
    buttonsSubheaderTextView.text = if (actionType == 1 || actionType == 2) {
      actionName?.let { topicName ->
        StringFormatter.format(
            getString(R.string.sign_up_login_story_like_template_subheader),
            topicName
        )
      }
          ?: getString(R.string.sign_up_login_story_like_default_subheader)
    } else {
      getString(if (isLoginOnly) R.string.sign_up_login_subheader_default_login else R.string.sign_up_login_subheader_default)
    }

    // Starts disabled because the email field is empty; the watchers below enable it once the
    // fields pass validation.
    emailNextButton.isEnabled = false
    usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        val text = s.toString()
        // Comparing with the stored input means setting the same text again, for example when the
        // field is restored after recreation, keeps the current step. Only a real edit falls back
        // to the default step and hides the password field.
        if (viewModel.emailInput != text) {
          viewModel.emailInput = text
          setInputState(defaultInputState)
        }
        // Accepts either an email address or a username matching the relaxed pattern. Example:
        // "bob" passes as a username, while a blank field shows the required-field error.
        usernameOrEmailInputLayout.error = when {
          text.isBlank() -> requiredFieldError
          !Patterns.EMAIL_ADDRESS.matcher(text).matches() &&
              !UsernameEditText.relaxedPattern.matcher(text).matches() -> invalidEmailError

          else -> null
        }
      }
    })
    // Registered after the validating watchers on both fields, so it reads the error they have
    // just set. On the default step only the email error counts; on a password step both errors
    // must be clear.
    val buttonStateUpdater = object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        val enabled = if (viewModel.inputState == defaultInputState) {
          usernameOrEmailInputLayout.error == null
        } else {
          usernameOrEmailInputLayout.error == null &&
              passwordInputLayout.error == null
        }
        emailNextButton.isEnabled = enabled
        emailNextButton.setTextColor(if (enabled) enabledButtonColor else disabledButtonColor)
      }
    }
    usernameOrEmailEditText.addTextChangedListener(buttonStateUpdater)
    passwordEditText.addTextChangedListener(object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        val text = s.toString()
        passwordInputLayout.error = when {
          text.isBlank() -> requiredFieldError
          // The minimum length applies only on steps that ask for it, so a login password of any
          // non-blank length passes.
          viewModel.inputState.enforcePasswordCharacterLimit &&
              text.length < ConfigLoader.getConfig().passwordMinLength -> passwordLengthError

          else -> null
        }
      }
    })
    passwordEditText.addTextChangedListener(buttonStateUpdater)
    detailsNextButton.isEnabled = false
    // Both validate calls run before the button state is set, and both fields must pass for the
    // details button to be enabled.
    val detailsButtonStateUpdater = {
      val enabled = fullNameEditText.validate() && usernameEditText.validate()
      detailsNextButton.isEnabled = enabled
      detailsNextButton.setTextColor(if (enabled) enabledButtonColor else disabledButtonColor)
    }
    fullNameEditText.addTextChangedListener(object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        detailsButtonStateUpdater()
      }
    })
    // The username field reports its state through this callback rather than a text watcher, so
    // both fields drive the same updater.
    usernameEditText.onStateChanged = detailsButtonStateUpdater
    fullNameEditText.addValidator(fullNameFilter)
    fullNameEditText.addValidator(usernameValidator)
    // Example: with a maximum of 10, a name of 11 characters fails with the length error even if
    // it passes the other two validators.
    fullNameEditText.addValidator(object : METValidator(fullNameLengthError) {
      override fun isValid(text: CharSequence, isEmpty: Boolean) = text.length <= maxFullNameLength
    })
    // Leaves the username optional on the details page.
    usernameEditText.allowEmptyInput = true

    // Once an avatar is picked, focus moves to the first empty details field.
    avatarChooserComponent = AvatarPicker(this, avatarImageView) { focusFirstEmptyField() }

    with(FlipboardManager.instance) {
      // A logged-in user whose details were never submitted goes straight back to the details
      // page. Setting flowComplete stops onDestroy from logging an exit for this visit.
      if (!user.isNotLoggedIn && preferences.getBoolean(
              "pref_pending_account_details",
              false
          )
      ) {
        // account details were still pending, so resume at the details step
        viewModel.flowComplete = true
        showDetailsPage()
      } else {
        FirstLaunchDialogs.submitEnterEvent(
            isFirstLaunch,
            viewModel.page.usageName,
            navFrom
        )
      }
    }

    defaultInputState = if (isLoginOnly) LoginStep.INPUT_EMAIL_LOGIN_ONLY else LoginStep.INPUT_EMAIL
    // Runs only for a fresh view model, so a recreated activity keeps its restored page and step
    // instead of resetting to the default.
    viewModel.initialize {
      it.inputState = defaultInputState
    }
    setPage(viewModel.page)
    setInputState(viewModel.inputState)

    emailButton.setOnClickListener { attemptSmartLock() }
    googleSsoButton.setOnClickListener {
      loginHelper.signIn(AccountSignInHelper.SignInMethod.google, isFirstLaunch, isLoginOnly, navFrom)
    }
    facebookSsoButton.setOnClickListener {
      loginHelper.signIn(AccountSignInHelper.SignInMethod.facebook, isFirstLaunch, isLoginOnly, navFrom)
    }
    twitterSsoButton.setOnClickListener {
      loginHelper.signIn(AccountSignInHelper.SignInMethod.twitter, isFirstLaunch, isLoginOnly, navFrom)
    }
    samsungSsoButton.setOnClickListener {
      loginHelper.signIn(AccountSignInHelper.SignInMethod.samsung, isFirstLaunch, isLoginOnly, navFrom)
    }
    helpLinkTextView.setOnClickListener { openHelpLink() }

    // One button serves two steps: on the default step it checks the email or username, and on a
    // password step it submits.
    emailNextButton.setOnClickListener {
      if (viewModel.inputState == defaultInputState) {
        checkEmailOrUsername()
      } else {
        submitLogin()
      }
    }
    detailsNextButton.setOnClickListener { submitDetails() }

    // Returning true consumes the key, so a hardware Enter does not also insert a newline or move
    // focus on its own.
    usernameOrEmailEditText.setOnEditorActionListener { _, actionId, event ->
      val enterKeyAction = actionId == EditorInfo.IME_ACTION_NEXT
          || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)
      // A hardware Enter calls this on its down and its up: it acts on the down only.
      if (enterKeyAction && event?.action != KeyEvent.ACTION_UP) {
        checkEmailOrUsername()
      }
      enterKeyAction
    }
    // Submission needs a clear password error, so Done on an empty or too-short password does
    // nothing. The action is still not consumed in that case.
    passwordEditText.setOnEditorActionListener { _, actionId, event ->
      val enterKeyAction = (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER)) &&
          passwordInputLayout.error == null
      if (enterKeyAction) {
        submitLogin()
      }
      enterKeyAction
    }

    // Posted so the height is known after layout: the content starts one full height below its
    // place and slides up over 300 ms.
    contentLayout.post {
      contentLayout.translationY = contentLayout.height.toFloat()
      contentLayout.animate().translationY(0f).setInterpolator(DecelerateInterpolator())
          .setDuration(300)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Forwards every result, whatever its request code, so the sign-in manager can pick out its
    // own codes.
    loginHelper.onActivityResult(requestCode, resultCode, data)
  }

  override fun onDestroy() {
    super.onDestroy()

    // A flow is complete only after a successful sign-in, or when the pending details page is
    // resumed; any other exit is logged with a zero success value.
    if (!viewModel.flowComplete) {
      // sign up flow was left before completing. track event
      FirstLaunchDialogs.submitExitEvent(
          isFirstLaunch,
          viewModel.page.usageName,
          navFrom,
          null,
          false,
          null,
          0
      )
    }
  }

  override fun createViewModel(): ActivityStateViewModel = viewModel

  override val screenName = "account_login"

  /**
   * Back steps through the email page before leaving. A password step returns to the bare email
   * step with the text selected, the bare email step slides back to the buttons page, and any
   * other page uses the default back handling.
   */
  override fun onBackPressed() {
    if (viewModel.page == SignUpStep.EMAIL_INPUT) {
      if (viewModel.inputState != defaultInputState) {
        setInputState(defaultInputState)
        usernameOrEmailEditText.run {
          requestFocus()
          selectAll()
        }
      } else {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_left)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right)
        setPage(SignUpStep.BUTTONS)
      }
    } else {
      super.onBackPressed()
    }
  }

  /**
   * Slides the content down first and calls the real finish only when that animation ends, so code
   * that runs after finish() still has a live activity.
   */
  override fun finish() {
    contentLayout.animate().translationY(contentLayout.height.toFloat())
        .setInterpolator(DecelerateInterpolator()).setDuration(300).setListener(
            object : AnimatorListenerAdapter() {
              override fun onAnimationEnd(animation: Animator) {
                super@AccountLoginActivity.finish()
              }
            }
        )
  }

  private fun focusFirstEmptyField() {
    // Picks the full-name field while it is blank and otherwise the username field. Clearing focus
    // first makes the request take effect even if that field already had focus.
    fullNameEditText.let { if (it.text.isNullOrBlank()) it else usernameEditText }.run {
      clearFocus()
      requestFocus()
    }
  }

  /**
   * Turns a raw activity result into a LoginResult. Example: RESULT_OK with the user still logged
   * out yields success true, logged in false, and existing account false when the data carries no
   * flag.
   */
  private class ActivityResultCallback(private val onResult: (LoginResult) -> Unit) :
      FlipboardActivity.ActivityResultListener {
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      val loggedIntoExistingAccount = data?.getBooleanExtra(EXTRA_LOGGED_INTO_EXISTING_ACCOUNT, false) == true
      onResult.invoke(
          LoginResult(
              resultCode,
              resultCode == Activity.RESULT_OK,
              resultCode == Activity.RESULT_OK && !FlipboardManager.instance.user.isNotLoggedIn,
              loggedIntoExistingAccount
          )
      )
    }
  }

  /**
   * Sets the result and posts the login event before the deferred finish, then starts any
   * follow-up work while the exit animation runs.
   */
  private fun finishWithResult(loggedIntoExistingAccount: Boolean) {
    DisplayUtil.hideSoftKeyboard(this)
    setResult(
        Activity.RESULT_OK,
        Intent().putExtra(EXTRA_LOGGED_INTO_EXISTING_ACCOUNT, loggedIntoExistingAccount)
    )

    val loginEvent: LoginEvent = if (loggedIntoExistingAccount) ExistingUserLoginEvent() else NewUserLoginEvent()
    LoginEventBus.instance.post(loginEvent)

    finish()

    if (intent.getBooleanExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, false)) {
      AccountSignInHelper.setupAccountAfterLogin(loggedIntoExistingAccount, navFrom)
    }
    if (intent.getBooleanExtra(EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN, false)) {
      // The new-task and clear-task flags replace the whole task with the launch activity.
      startActivity(LaunchActivity.createIntent(this, "firstlaunch").apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
      })
    }
  }

  /**
   * Provider-level failure: it is logged with the method that matches the service, then shown as a
   * login-style error with no credential to delete.
   */
  override fun onSignInError(serviceId: String, errorMessage: String?, errorType: String?) {
    AccountSignInHelper.trackSignInFailure(
        errorType,
        AccountSignInHelper.signInMethodForService(serviceId),
        isLoginOnly
    )
    onSignInError(errorMessage, null)
  }

  /**
   * Provider token path: a blocking progress dialog stays up while the token is exchanged, and
   * this activity's other success or error overload receives the outcome.
   */
  override fun onSignInSuccess(
      serviceId: String,
      token: String,
      tokenType: String?,
      apiServerUrl: String?
  ) {
    showProgress(true)
    AccountSignInHelper.signInWithServiceToken(
        serviceId,
        token,
        tokenType,
        apiServerUrl,
        isLoginOnly,
        this
    )
  }

  /**
   * The dialog cannot be cancelled, so only the success or error handlers dismiss it.
   */
  private fun showProgress(isLoggingIn: Boolean) {
    createProgressDialogBuilder().apply {
      setMessage(if (isLoggingIn) R.string.sign_up_submit_login_button_text else R.string.sign_up_next_button_text)
      setCancelable(false)
    }.show()
  }

  /**
   * Shared success path for provider and stored-credential sign-ins. Existing users finish at
   * once, while new users get the account name prefilled and a pending-details flag so a relaunch
   * resumes at the details page.
   */
  override fun onSignInSuccess(
      signInMethod: AccountSignInHelper.SignInMethod,
      isExistingUser: Boolean,
      userCredential: AccountSignInHelper.Credentials?
  ) {
    viewModel.flowComplete = true
    FirstLaunchDialogs.submitExitEvent(
        isFirstLaunch,
        viewModel.page.usageName,
        navFrom,
        signInMethod,
        isExistingUser,
        userCredential,
        1
    )
    FirstLaunchHelper.recordSignUp(isExistingUser)
    dismissProgressDialog()
    if (isExistingUser) {
      finishWithResult(true)
    } else {
      fullNameEditText.setText(FlipboardManager.instance.user.findAccount("flipboard")?.name)
      FlipboardManager.instance.appPreferences.edit().putBoolean(
          "pref_pending_account_details", true
      ).apply()
      showDetailsPage()
    }
  }

  /**
   * A saved credential that failed to authenticate is deleted, so the next stored-credential
   * attempt does not offer it again.
   */
  override fun onSignInError(errorMessage: String?, authFailedUserCredential: AccountSignInHelper.Credentials?) {
    dismissProgressDialog()
    showLoginError(true, errorMessage)
    if (authFailedUserCredential != null && authFailedUserCredential.isSaved) {
      loginHelper.deleteCredential(authFailedUserCredential)
    }
  }

  override fun onSignInCancelled(signInMethod: AccountSignInHelper.SignInMethod) {
    AccountSignInHelper.trackSignInFailure(
        UsageEvent.EventDataType.user_cancelled.name,
        signInMethod,
        isLoginOnly
    )
  }

  /**
   * Always slides forward and logs an enter event for the details page, then focuses the first
   * empty field.
   */
  private fun showDetailsPage() {
    viewFlipper.setInAnimation(this, R.anim.slide_in_from_right)
    viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left)
    SignUpStep.DETAILS_INPUT.apply {
      setPage(this)
      UsageEvent.create(
          UsageEvent.EventAction.enter,
          UsageEvent.EventCategory.firstlaunch
      )
          .set(UsageEvent.CommonEventData.type, usageName)
          .submit()
    }
    focusFirstEmptyField()
  }

  /**
   * The step's index must match the child order in the flipper layout.
   */
  private fun setPage(page: SignUpStep) {
    viewModel.page = page
    viewFlipper.displayedChild = page.index
  }

  /**
   * Clearing the password fires its watchers, which set the required error and disable the button
   * on password steps. The error is then cleared, but the button stays disabled until a password
   * is typed.
   */
  private fun setInputState(state: LoginStep) {
    viewModel.inputState = state
    emailHeaderTextView.setText(state.headerTextResId)
    emailSubheaderTextView.setText(state.subheaderTextResId)
    emailNextButton.setText(state.buttonTextResId)
    passwordEditText.setText(null)
    passwordInputLayout.error = null
    if (state == defaultInputState) {
      passwordInputLayout.visibility = View.GONE
    } else {
      passwordInputLayout.visibility = View.VISIBLE
      passwordEditText.requestFocus()
    }
    // The help link appears only on the login-password step.
    helpLinkTextView.visibility =
        if (state == LoginStep.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
  }

  /**
   * Decides the branch in checkEmailOrUsername: input matching the email pattern is checked as an
   * email, and anything else as a username.
   */
  private val emailValidator by lazy {
    RegexpValidator(invalidEmailError, Patterns.EMAIL_ADDRESS.pattern())
  }
  private val usernameValidator by lazy {
    RegexpValidator(invalidUsernameError, "[^@]+")
  }
  private val fullNameFilter by lazy {
    object : METValidator(requiredFieldError) {
      override fun isValid(text: CharSequence, isEmpty: Boolean) = !text.isBlank()
    }
  }

  /**
   * The details are sent as entered; the username may be empty since empty input is allowed. Both
   * completion and error finish as a new user, but only completion clears the pending flag and
   * logs success.
   */
  private fun submitDetails() {
    val fullName = fullNameEditText.text.toString().trim()
    val avatarUrl = avatarChooserComponent.avatarUrl
    val username = usernameEditText.text.toString()
    FlipboardManager.instance.updateAccountDetails(
            fullName, avatarUrl, null, username
        ).observeOnMainThread().bindToActivity(
        this
    )
        .subscribe(object : AdSubscriber<UserInfo>() {
          override fun onComplete() {
            UsageEvent.create(
                UsageEvent.EventAction.exit,
                UsageEvent.EventCategory.firstlaunch
            )
                .set(UsageEvent.CommonEventData.type, SignUpStep.DETAILS_INPUT.usageName)
                .set(UsageEvent.CommonEventData.success, 1)
                .submit()
            FlipboardManager.instance.appPreferences.edit()
                .putBoolean("pref_pending_account_details", false)
                .apply()
            finishWithResult(false)
          }

          override fun onError(e: Throwable) {
            finishWithResult(false)
          }
        })
  }

  private fun submitLogin() {
    // Only the login-password step logs in; any other non-default step creates an account.
    val isLogin = viewModel.inputState == LoginStep.INPUT_PASSWORD_LOGIN
    if (FirstLaunchDialogs.showNoNetworkDialogIfOffline(this)) {
      AccountSignInHelper.trackSignInFailure(
          UsageEvent.EventDataType.no_network.name,
          AccountSignInHelper.SignInMethod.flipboard,
          isLogin
      )
      return
    }
    // Submission is skipped whenever the button is disabled or not clickable (loading).
    if (!emailNextButton.isClickable || !emailNextButton.isEnabled) {
      return
    }
    emailNextButton.showLoading(if (isLogin) loginButtonText else signUpButtonText)
    val usernameOrEmail = usernameOrEmailEditText.text.toString().trim()
    val password = passwordEditText.text.toString()
    // Local listener so each submission captures its own isLogin flag and the button whose loading
    // state it must reset.
    class AuthListener : AccountSignInHelper.SignInListener {
      override fun onSignInSuccess(
          signInMethod: AccountSignInHelper.SignInMethod,
          isExistingUser: Boolean,
          userCredential: AccountSignInHelper.Credentials?
      ) {
        viewModel.flowComplete = true
        UsageEvent.create(
            UsageEvent.EventAction.exit,
            UsageEvent.EventCategory.firstlaunch
        )
            .set(
                UsageEvent.CommonEventData.type,
                SignUpStep.EMAIL_INPUT.usageName
            )
            .set(
                UsageEvent.CommonEventData.method,
                if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user
            )
            .set(UsageEvent.CommonEventData.success, 1)
            .submit()
        FirstLaunchDialogs.submitExitEvent(
            isFirstLaunch,
            viewModel.page.usageName,
            navFrom,
            signInMethod,
            isExistingUser,
            userCredential,
            1
        )
        if (!isLogin) {
          FirstLaunchHelper.recordSignUp(isExistingUser)
        }
        // The finish or details step waits until the credential store call returns. For new users
        // the loading state is cleared only after the details page is shown.
        loginHelper.storeCredentialWithCallback(userCredential, 129) {
          if (isExistingUser) {
            finishWithResult(true)
          } else {
            FlipboardManager.instance.appPreferences.edit()
                .putBoolean("pref_pending_account_details", true)
                .apply()
            showDetailsPage()
            emailNextButton.hideLoading()
          }
        }
      }

      // Restores the button and shows the error, without deleting any stored credential.
      override fun onSignInError(errorMessage: String?, userCredential: AccountSignInHelper.Credentials?) {
        emailNextButton.hideLoading()
        showLoginError(isLogin, errorMessage)
      }
    }
    if (isLogin) {
      AccountSignInHelper.login(usernameOrEmail, password, viewModel.credentialId, true, AuthListener())
    } else {
      AccountSignInHelper.createAccount(usernameOrEmail, password, null, viewModel.credentialId, AuthListener())
    }
  }

  /**
   * The email button first tries stored credentials: a found credential signs in directly, an
   * error prefills the fields, and a fallback is logged as cancelled.
   */
  private fun attemptSmartLock() {
    FirstLaunchDialogs.submitTapActionEvent(
        isFirstLaunch,
        navFrom,
        AccountSignInHelper.SignInMethod.flipboard
    )
    val callback = object : CredentialManager.CredentialCallback {
      override fun onProviderFallback(signInMethod: AccountSignInHelper.SignInMethod) {
        AccountSignInHelper.trackSignInFailure(
            UsageEvent.EventDataType.user_cancelled_smartlock.name,
            signInMethod,
            true
        )
      }

      override fun onCredentialFound(userCredential: AccountSignInHelper.Credentials) {
        showProgress(true)
        AccountSignInHelper.signInWithCredential(userCredential, true, this@AccountLoginActivity)
      }

      override fun onCredentialError(userCredential: AccountSignInHelper.Credentials?) {
        fillCredentials(userCredential)
      }
    }
    // Test builds, and any case where the request is not started, fall through to empty fields on
    // the email page.
    if (!FlipboardManager.isTestBuild) {
      if (loginHelper.requestCredential(true, 128, 130, callback)) {
        return
      }
    }
    fillCredentials(null)
  }

  /**
   * A null credential clears every field and the stored credential id. Either way the page moves
   * to email input and, if the email text is filled, checks it at once.
   */
  private fun fillCredentials(userCredential: AccountSignInHelper.Credentials?) {
    if (userCredential != null) {
      viewModel.credentialId = userCredential.id
      usernameOrEmailEditText.setText(userCredential.username)
      passwordEditText.setText(userCredential.password)
      fullNameEditText.setText(userCredential.name)
    } else {
      viewModel.credentialId = null
      usernameOrEmailEditText.setText(null)
      passwordEditText.setText(null)
      fullNameEditText.setText(null)
    }
    usernameOrEmailInputLayout.error = null
    passwordInputLayout.error = null
    fullNameEditText.error = null
    if (viewModel.page != SignUpStep.EMAIL_INPUT) {
      viewFlipper.setInAnimation(this, R.anim.slide_in_from_right)
      viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left)
      SignUpStep.EMAIL_INPUT.apply {
        setPage(this)
        UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.firstlaunch
        )
            .set(UsageEvent.CommonEventData.type, usageName)
            .set(
                UsageEvent.CommonEventData.method,
                if (isFirstLaunch) UsageEvent.MethodEventData.unknown else FirstLaunchDialogs.getMethodData()
            )
            .submit()
      }
    }
    // Example: a credential with a username goes straight to the check, while a null credential
    // leaves focus in the empty field.
    if (usernameOrEmailEditText.text.isNullOrBlank()) {
      usernameOrEmailEditText.requestFocus()
    } else {
      checkEmailOrUsername()
    }
  }

  /**
   * Uses the text as it stands, not trimmed, and shows a loading state that the final step always
   * clears.
   */
  private fun checkEmailOrUsername() {
    if (FirstLaunchDialogs.showNoNetworkDialogIfOffline(this)) {
      AccountSignInHelper.trackSignInFailure(
          UsageEvent.EventDataType.no_network.name,
          AccountSignInHelper.SignInMethod.flipboard,
          isLoginOnly
      )
      return
    }
    emailNextButton.showLoading(null)
    val input = usernameOrEmailEditText.text.toString()
    if (emailValidator.isValid(input, false)) {
      // Responses for text that has changed since the request are dropped; the stream still
      // completes, so the loading state is cleared.
      FlipboardManager.instance.flapClient.network.checkEmail(input)
          .subscribeOnIo()
          .filter { usernameOrEmailEditText.text.toString() == input }
          .observeOnMainThread()
          .doOnNext { response ->
            if (!isLoginOnly && response.valid) {
              // valid means email is available (not already being used)
              setInputState(LoginStep.INPUT_PASSWORD_SIGNUP)
            } else {
              // Apart from a sign-up match, only this error code moves to the login-password step;
              // any other answer, including a valid email in login-only mode, is shown as an
              // invalid entry.
              if (response.errorcode == 3109) {
                setInputState(LoginStep.INPUT_PASSWORD_LOGIN)
              } else {
                usernameOrEmailInputLayout.error = invalidEmailError
              }
            }
          }
          .doFinally { emailNextButton.hideLoading() }
          .subscribe(AdSubscriber())
    } else {
      // A username can only log in: if it is still available no account uses it, so it is shown as
      // invalid.
      FlipboardManager.instance.flapClient.network.checkUsernameAvailability(input)
          .subscribeOnIo()
          .filter { usernameOrEmailEditText.text.toString() == input }
          .observeOnMainThread()
          .doOnNext { response ->
            if (response.available) {
              usernameOrEmailInputLayout.error = invalidEmailError
            } else {
              setInputState(LoginStep.INPUT_PASSWORD_LOGIN)
            }
          }
          .doFinally { emailNextButton.hideLoading() }
          .subscribe(AdSubscriber())
    }
  }

  /**
   * The same help address is used by the link and by the login error dialog.
   */
  private fun openHelpLink() {
    NavigationUtil.openUrl(
        this,
        null,
        FlipboardManager.instance.resolveNonFlipUrl(ConfigLoader.getConfig().accountHelpURLString),
        navFrom
    )
  }

  private fun showLoginError(isLogin: Boolean, message: String?) {
    // A null or blank message falls back to the generic login error text.
    val errorMessage = if (message.isNullOrBlank()) {
      getString(R.string.login_error)
    } else {
      message
    }
    // Login failures get a dialog with a help button that opens the account help address; other
    // failures get a plain error dialog.
    if (isLogin) {
      MaterialAlertDialogBuilder(this).apply {
        setTitle(getString(R.string.login_error_dialog_title))
        setPositiveButton(R.string.ok, null)
        setNegativeButton(R.string.sign_up_needs_help) { _, _ ->
          NavigationUtil.openUrl(
              this@AccountLoginActivity,
              null,
              FlipboardManager.instance.resolveNonFlipUrl(ConfigLoader.getConfig().accountHelpURLString),
              navFrom
          )
        }
        setMessage(errorMessage)
      }.let {
        showDialogSafely(it.create())
      }
    } else {
      Dialogs.showErrorDialog(
          this, getString(R.string.dialog_error_title), errorMessage, false
      )
    }
  }

  companion object {
    private const val EXTRA_IS_LOGIN_ONLY = "extra_is_login_only"
    private const val EXTRA_LOGGED_INTO_EXISTING_ACCOUNT = "logged_into_existing_account"
    private const val EXTRA_INITIALIZED_FROM_BRIEFING = "extra_initialized_from_briefing"
    private const val EXTRA_NAV_FROM = "extra_nav_from"
    private const val EXTRA_SETUP_ACCOUNT_AFTER_LOGIN = "extra_setup_account_after_login"
    private const val EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN = "extra_launch_main_activity_after_login"
    private const val EXTRA_SHOW_SKIP_BUTTON = "extra_show_skip_button"
    private const val EXTRA_BRIEFING_ACTION_TYPE = "briefing_action_type"
    private const val EXTRA_BRIEFING_TOPIC_NAME = "briefing_topic_name"

    /**
     * Starts without a result callback and always asks for account setup and a relaunch of the
     * main screen after login, with the briefing action's id and name as header data.
     */
    @JvmStatic
    fun launchFromBriefing(
        context: Context,
        isLoginOnly: Boolean,
        isFirstLaunch: Boolean,
        navFrom: String,
        action: IdNamePair
    ) = context.startActivity(
        createIntent(context, isLoginOnly, isFirstLaunch, navFrom)
            .putExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, true)
            .putExtra(EXTRA_LAUNCH_MAIN_ACTIVITY_AFTER_LOGIN, true)
            .putExtra(EXTRA_BRIEFING_ACTION_TYPE, action.id)
            .putExtra(EXTRA_BRIEFING_TOPIC_NAME, action.name)
    ).apply {
      (context as? Activity)?.overridePendingTransition(0, 0)
    }

    /**
     * Result-returning entry point: the callback receives a LoginResult built from this activity's
     * result. Briefing extras are added only when an action is given.
     */
    @JvmStatic
    fun startForResultFrom(
        activity: FlipboardActivity,
        navFrom: String?,
        action: IdNamePair? = null,
        isLoginOnly: Boolean = false,
        isFirstLaunch: Boolean = false,
        initializedFromBriefing: Boolean = false,
        showSkipButton: Boolean = false,
        setupAccountAfterLogin: Boolean = true,
        requestCode: Int = 2421,
        callback: (LoginResult) -> Unit
    ) = activity.startActivityForResultWithCallback(
        createIntent(
            activity,
            isLoginOnly,
            isFirstLaunch,
            navFrom,
            initializedFromBriefing,
            setupAccountAfterLogin
        ).apply {
          action?.let {
            putExtra(EXTRA_BRIEFING_ACTION_TYPE, action.id)
            putExtra(EXTRA_BRIEFING_TOPIC_NAME, action.name)
          }
          putExtra(EXTRA_SHOW_SKIP_BUTTON, showSkipButton)
        },
        requestCode,
        ActivityResultCallback(callback)
    ).apply {
      // The transition is disabled because the login screen animates its own content in.
      activity.overridePendingTransition(
          0, 0
      )
    }

    /**
     * Holds the extras every entry point sets; the skip-button and briefing extras are added by
     * the callers.
     */
    fun createIntent(
        context: Context,
        isLoginOnly: Boolean,
        isFirstLaunch: Boolean,
        navFrom: String?,
        initializedFromBriefing: Boolean = false,
        setupAccountAfterLogin: Boolean = false
    ) = Intent(context, AccountLoginActivity::class.java).run {
      putExtra(EXTRA_IS_LOGIN_ONLY, isLoginOnly)
      putExtra("in_first_launch", isFirstLaunch)
      putExtra(
          EXTRA_INITIALIZED_FROM_BRIEFING, initializedFromBriefing
      )
      putExtra(EXTRA_NAV_FROM, navFrom)
      putExtra(EXTRA_SETUP_ACCOUNT_AFTER_LOGIN, setupAccountAfterLogin)
    }
  }

  /**
   * Holds the state the screen restores after recreation; initialize applies its block only once
   * per view model.
   */
  protected class LoginViewModel : ActivityStateViewModel() {
    /**
     * Set on any successful sign-in or on resuming pending details; onDestroy reads it to skip the
     * abandoned-flow event.
     */
    var flowComplete = false
    /**
     * Set from a chosen stored credential and passed with email login or account creation; cleared
     * when the fields are emptied.
     */
    var credentialId: String? = null
    private var initialized = false
    var page = SignUpStep.BUTTONS
    var inputState = LoginStep.INPUT_EMAIL
    /**
     * Last email text seen by the watcher, so setting the same text again does not reset the input
     * step.
     */
    var emailInput = ""

    fun initialize(initialization: (LoginViewModel) -> Unit) {
      if (!initialized) {
        initialized = true
        initialization(this)
      }
    }
  }
}
