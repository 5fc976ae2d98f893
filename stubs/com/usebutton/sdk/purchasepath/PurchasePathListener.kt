// Stand-in for the Button commerce SDK's fetch callback (com.usebutton.sdk.purchasepath.PurchasePathListener).
package com.usebutton.sdk.purchasepath

interface PurchasePathListener {
    fun onComplete(purchasePath: PurchasePath?, t: Throwable?)
}
