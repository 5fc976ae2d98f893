/*
 * Shows one URL from its arguments in a web view with an animated progress bar. onCreate matches
 * the URL against config addresses to pick a page type. For any matched type, enter and exit usage
 * events are sent from onCreate and onDestroy. The account-help and subscription pages also get a
 * help button in the host toolbar. Links with external schemes open outside the view, mailto links
 * start a send intent, and all other links use the web view's default handling.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import app.R
import app.util.DisplayUtil
import flipboard.gui.BaseWebChromeClient
import flipboard.gui.FLWebView
import flipboard.service.ConfigLoader
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityHelper
import flipboard.util.FlipboardTvHelper

class WebViewFragment : LifecycleFragment() {

	private var pageType: String? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Arguments are required and are supplied by newInstance; a missing bundle throws here.
		val args = arguments!!
		val url = args.getString("extra_url") ?: ""
		val config = ConfigLoader.getConfig()
		// Exact matches are checked first, then the account-help URL as a substring, so a URL that
		// contains it with extra parameters still matches.
		pageType = when (url) {
			config.termsOfUseURLString -> "tos"
			config.privacyPolicyURLString -> "privacy_policy"
			else -> when {
				url.contains(config.accountHelpURLString) -> "forget_username_pwd"
				url == config.manageThanksSubscriptionsUrl || url == config.manageThanksSubscriptionsDevUrl ->
					"flipboard_tv_manage_subscription"
				else -> null
			}
		}
		if (pageType != null) {
			UsageEvent.create(
				UsageEvent.EventAction.enter,
				UsageEvent.EventCategory.firstlaunch
			)
				.set(UsageEvent.CommonEventData.type, pageType).submit()
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.web_view_fragment, container, false)

		val progressBar = view.findViewById<ProgressBar>(R.id.progress_bar)
		val webView = view.findViewById<FLWebView>(R.id.web_view)
		webView.webChromeClient = object: BaseWebChromeClient() {
			private val progressAnimationListener = object: AnimatorListenerAdapter() {
				override fun onAnimationEnd(animation: Animator) {
					// Resetting only after the animation that reaches 100 ends leaves the bar
					// empty after a finished load instead of full.
					if (progressBar.progress == 100) {
						progressBar.progress = 0
					}
				}
			}

			override fun onCloseWindow(window: WebView) {
				activity?.finish()
			}

			override fun onProgressChanged(view: WebView, progress: Int) {
				super.onProgressChanged(view, progress)

				// Each progress report animates from the bar's current value to the new one over
				// 100 ms.
				val animator = ObjectAnimator.ofInt(progressBar, "progress", progress)
				animator.duration = 100
				animator.interpolator = DecelerateInterpolator()
				animator.addListener(progressAnimationListener)
				animator.start()
			}
		}
		webView.webViewClient = object: WebViewClient() {
			override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
				super.onReceivedError(view, request, error)
				progressBar.progress = 0
			}

			// This string overload covers older API levels; the request overload below applies
			// from API 24 (N).
			override fun shouldOverrideUrlLoading(view: WebView, urlStr: String): Boolean {
				val uri = Uri.parse(urlStr)
				val context = view.context
				if (handleUri(context, uri)) {
					return true
				}

				return super.shouldOverrideUrlLoading(view, urlStr)
			}

			@TargetApi(Build.VERSION_CODES.N)
			override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
				val context = view.context
				val uri = request.url
				if (handleUri(context, uri)) {
					return true
				}

				return super.shouldOverrideUrlLoading(view, request)
			}
		}
		webView.loadUrl(arguments!!.getString("extra_url"))

		return view
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		val thanksSubscriptionPage = pageType == "flipboard_tv_manage_subscription"
		val accountHelpPage = pageType == "forget_username_pwd"
		if (accountHelpPage || thanksSubscriptionPage) {
			// Nothing is added when the host activity or its toolbar is null.
			hostActivity?.toolbar?.let { toolbar ->
				val subscriptionHelpButton = LayoutInflater.from(context)
					.inflate(R.layout.toolbar_text_button, toolbar, false) as TextView
				subscriptionHelpButton.setText(R.string.help)
				subscriptionHelpButton.setOnClickListener {
					// The flag tells openSubscriptionHelp which help to open, so the account-help
					// page passes false.
					ActivityHelper.openSubscriptionHelp(activity, thanksSubscriptionPage, "detail")
				}
				toolbar.addView(subscriptionHelpButton)
			}
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		val type = pageType
		if (type != null) {
			// Only the subscription-management page runs the eligibility check when the fragment
			// is destroyed.
			if (type == "flipboard_tv_manage_subscription") {
				FlipboardTvHelper.showThanksIfEligible(context)
			}
			UsageEvent.create(
				UsageEvent.EventAction.exit,
				UsageEvent.EventCategory.firstlaunch
			)
				.set(UsageEvent.CommonEventData.type, pageType).submit()
		}
	}

	/**
	 * Returns true when the URI was handed off, so the web view does not load it. A null scheme
	 * matches neither branch and gives false.
	 */
	private fun handleUri(context: Context, uri: Uri): Boolean =
		when (uri.scheme) {
			in FLWebView.EXTERNAL_SCHEMES -> {
				DisplayUtil.openUri(context, uri)
				true
			}
			"mailto" -> {
				context.startActivity(Intent(Intent.ACTION_SENDTO).apply {
					type = "text/html"
					data = uri
				})
				true
			}
			else -> false
		}

	companion object {
		@JvmStatic
		fun newInstance(url: String, navFrom: String): WebViewFragment =
			WebViewFragment().apply {
				// onCreate and onCreateView read extra_url from this bundle.
				arguments = (Bundle().apply {
					putString("extra_url", url)
					putString("extra_nav_from", navFrom)
				})
			}
	}
}
