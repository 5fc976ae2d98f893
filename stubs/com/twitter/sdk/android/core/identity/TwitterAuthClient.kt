// Stand-in for the Twitter Kit SDK's TwitterAuthClient (com.twitter.sdk.android:twitter-core), which
// no registry here serves. Neither the Twitter app nor Twitter's web sign-in can be reached from this
// build, so every authorization ends in the callback's failure.
package com.twitter.sdk.android.core.identity

import android.app.Activity
import android.content.Intent
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession

class TwitterAuthClient {
    private val config = checkNotNull(Twitter.config) { "Must initialize Twitter before using TwitterAuthClient" }

    val requestCode: Int
        get() = checkNotNull(config.twitterAuthConfig) { "No TwitterAuthConfig was given" }.requestCode

    fun authorize(activity: Activity, callback: Callback<TwitterSession>) {
        callback.failure(TwitterException("Twitter sign-in is not available"))
    }

    /** No authorization is ever in progress, so there is no result to deliver. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }
}
