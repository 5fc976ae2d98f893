// Stand-in for the Button commerce SDK's fetch request (com.usebutton.sdk.purchasepath.PurchasePathRequest).
package com.usebutton.sdk.purchasepath

class PurchasePathRequest(private val url: String) {
    private var pubRef: String? = null

    fun setPubRef(pubRef: String) {
        this.pubRef = pubRef
    }
}
