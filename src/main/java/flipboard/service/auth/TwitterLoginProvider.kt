/*
 * Signs users in through the Twitter SDK and reports the outcome to a SignInResultListener under
 * the provider name "twitter". The companion object initializes the SDK once per process before
 * any auth client is created. A successful sign-in formats the session's token, secret, user ID
 * and user name into an access-token string. The host activity must forward its results to
 * onActivityResult so the SDK can finish authorizing.
 */
package flipboard.service.auth

import android.app.Activity
import android.content.Intent
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import flipboard.app.R
import flipboard.service.FlipboardManager

class TwitterLoginProvider(private val resultListener: SignInResultListener) : SignInHandler {

    companion object TwitterSdkInitializer {
        private var initialized = false

        /**
         * Because of the synchronized check on initialized, concurrent constructions initialize
         * the SDK only once.
         */
        @Synchronized
        private fun initTwitterSdk() {
            if (!initialized) {
                val twitterConfig = TwitterConfig.Builder(FlipboardManager.instance.appContext)
                        .twitterAuthConfig(TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY",
                                "YOUR_TWITTER_CONSUMER_SECRET"))
                        .build()
                Twitter.initialize(twitterConfig)
                initialized = true
            }
        }
    }

    /**
     * This init block runs before the client property initializer below, which is declaration
     * order, so the SDK is ready before TwitterAuthClient is constructed.
     */
    init {
        initTwitterSdk()
    }

    private val client = TwitterAuthClient()

    override fun startSignIn(activity: Activity) {
        client.authorize(activity, object : Callback<TwitterSession>() {
            override fun failure(exception: TwitterException) {
                // A failure passes a null token along with the exception's message.
                resultListener.onSignInError("twitter", null, exception.message)
            }

            override fun success(result: Result<TwitterSession>) {
                result.data.let {
                    val token = it.authToken

                    // The format string receives its arguments in this order: token, secret, user
                    // ID, user name.
                    val oauth = String.format(activity.getString(R.string.access_token_format_twitter),
                            token.token, token.secret, it.userId, it.userName)
                    resultListener.onSignInSuccess("twitter", oauth, null, null)
                }
            }
        })
    }

    override fun onActivityResult(
            activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results are forwarded only when the code matches the auth client's own request code. The
        // return value tells the caller whether the result was consumed.
        val processed = client.requestCode == requestCode
        if (processed) {
            client.onActivityResult(requestCode, resultCode, data)
        }

        return processed
    }
}
