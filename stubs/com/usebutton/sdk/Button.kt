// Stand-in for the Button commerce SDK's entry point (com.usebutton.sdk.Button); no service is reached.
package com.usebutton.sdk

import android.content.Context
import com.usebutton.sdk.purchasepath.PurchasePathListener
import com.usebutton.sdk.purchasepath.PurchasePathRequest

object Button {
    interface OnConfigureListener {
        fun onComplete(t: Throwable?)
    }

    class PurchasePathInterface internal constructor() {
        /** No purchase path is ever offered: the listener hears, on the main thread, that there is none. */
        fun fetch(request: PurchasePathRequest, listener: PurchasePathListener) {
            android.os.Handler(android.os.Looper.getMainLooper()).post { listener.onComplete(null, null) }
        }
    }

    fun configure(context: Context, applicationId: String?, listener: OnConfigureListener) {
        listener.onComplete(null)
    }

    fun purchasePath() = PurchasePathInterface()
}
