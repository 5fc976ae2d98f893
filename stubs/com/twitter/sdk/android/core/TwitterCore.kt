// Stand-in for the Twitter Kit SDK's core classes (com.twitter.sdk.android:twitter-core), which no
// registry here serves: Twitter, TwitterConfig, TwitterAuthConfig, Callback, Result,
// TwitterException, TwitterSession and TwitterAuthToken, with only the members the app calls.
package com.twitter.sdk.android.core

import android.content.Context

class TwitterAuthConfig(val consumerKey: String, val consumerSecret: String) {
    /** The request code the auth client starts its sign-in activity with. */
    val requestCode = 140
}

class TwitterConfig private constructor(val context: Context, val twitterAuthConfig: TwitterAuthConfig?) {
    class Builder(private val context: Context) {
        private var authConfig: TwitterAuthConfig? = null

        fun twitterAuthConfig(authConfig: TwitterAuthConfig) = apply { this.authConfig = authConfig }

        fun build() = TwitterConfig(context, authConfig)
    }
}

object Twitter {
    @Volatile
    internal var config: TwitterConfig? = null

    @JvmStatic
    fun initialize(config: TwitterConfig) {
        this.config = config
    }
}

class TwitterException(message: String) : RuntimeException(message)

class TwitterAuthToken(@JvmField val token: String, @JvmField val secret: String)

class TwitterSession(val authToken: TwitterAuthToken, val userId: Long, val userName: String)

class Result<T>(@JvmField val data: T)

abstract class Callback<T> {
    abstract fun success(result: Result<T>)

    abstract fun failure(exception: TwitterException)
}
