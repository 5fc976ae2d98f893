package flipboard.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.AppResources.StringRes
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.integration.android.IntentIntegrator
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function

class AuthorizeFragment : LifecycleFragment() {
    private var tokenUri: Uri? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null result, such as one for an unrelated request code, or blank contents from a
        // cancelled scan, leads to no action.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        val scanResultContents = result?.contents
        if (!scanResultContents.isNullOrBlank()) {
            val uri = Uri.parse(scanResultContents)
            AuthorizeFragment.authorizeFromUri(activity, uri)
            // Drops any pending argument URI so a later onCreateView does not authorize a second
            // link.
            tokenUri = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The safe cast gives null when the argument is missing or not a Uri, and then nothing is
        // authorized automatically.
        tokenUri = arguments?.get(EXTRA_NAME_TOKEN_URI) as? Uri
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        tokenUri?.let {
            AuthorizeFragment.authorizeFromUri(activity, it)
            tokenUri = null
            arguments?.clear()
        }
        val view = inflater.inflate(LayoutRes.authorize, container, false)
        view.findViewById<View>(IdRes.authorizeButton).setOnClickListener {
            IntentIntegrator(activity).initiateScan()
        }
        return view
    }

    companion object {
        private const val EXTRA_NAME_TOKEN_URI = "extra_token_uri"

        @JvmStatic
        fun createWithUri(uri: Uri): AuthorizeFragment {
            return AuthorizeFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(EXTRA_NAME_TOKEN_URI, uri)
                }
            }
        }

        private fun authorizeFromUri(context: Context?, uri: Uri) {
            // A detached fragment has a null activity, and then the link is ignored without any
            // dialog.
            context ?: return
            if (uri.scheme == "flipboard" && uri.host == "authorize") {
                if (FlipboardManager.instance.user.isSignedIn) {
                    // A link without a token query parameter passes null on to authorizeToken.
                    val token = uri.getQueryParameter("token")
                    // AuthorizeErrorMapper replaces any error with a new FlapObjectResult, so the
                    // subscriber always gets a result to show, not an error signal.
                    FlipboardManager.instance.flapClient.network.authorizeToken(token)
                            .subscribeOnIo()
                            .observeOnMainThread()
                            .onErrorReturn(AuthorizeErrorMapper)
                            .subscribe(AuthorizeResultConsumer(context))
                } else {
                    MaterialAlertDialogBuilder(context).apply {
                        setTitle(StringRes.errorTitle)
                        setMessage(StringRes.notLoggedInMessage)
                        setPositiveButton(StringRes.ok, null)
                    }.show()
                }
            } else {
                MaterialAlertDialogBuilder(context).apply {
                    setTitle(StringRes.invalidLinkTitle)
                    setMessage(StringRes.invalidLinkMessage)
                    setPositiveButton(StringRes.ok, null)
                }.show()
            }
        }

        /**
         * Picks the success or failure dialog from the result's success flag, using the context
         * captured when the request was made.
         */
        private class AuthorizeResultConsumer(private val context: Context) : Consumer<FlapObjectResult<*>> {
            override fun accept(t: FlapObjectResult<*>) {
                if (t.success) {
                    MaterialAlertDialogBuilder(context).apply {
                        setTitle(StringRes.authorizeSuccess)
                        setPositiveButton(StringRes.ok, null)
                    }.show()
                } else {
                    MaterialAlertDialogBuilder(context).apply {
                        setTitle(StringRes.errorTitle)
                        setMessage(StringRes.authorizeFailedMessage)
                        setPositiveButton(StringRes.ok, null)
                    }.show()
                }
            }
        }

        /**
         * Discards the throwable and returns a default-constructed result in its place.
         */
        private object AuthorizeErrorMapper : Function<Throwable, FlapObjectResult<Any>> {
            override fun apply(t: Throwable): FlapObjectResult<Any> = FlapObjectResult()
        }
    }
}
