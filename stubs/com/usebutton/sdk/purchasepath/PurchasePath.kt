// Stand-in for the Button commerce SDK's fetched purchase path (com.usebutton.sdk.purchasepath.PurchasePath).
package com.usebutton.sdk.purchasepath

import android.content.Context

interface PurchasePath {
    interface Listener {
        fun onStartResult(t: Throwable?)
    }

    fun start(context: Context, listener: Listener)
}
