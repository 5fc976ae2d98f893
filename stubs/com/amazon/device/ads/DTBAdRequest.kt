// Stand-in for Amazon's Transparent Ad Marketplace SDK (com.amazon.device.ads: DTBAdRequest,
// DTBAdSize, DTBAdCallback, DTBAdResponse, AdError), which no registry here serves: no bid
// service is reached, so every request ends, on the main thread, in the callback's onFailure with
// a no-fill error.
package com.amazon.device.ads

import android.os.Handler
import android.os.Looper

class DTBAdSize(val width: Int, val height: Int, slotUUID: String)

class AdError(val code: ErrorCode, val message: String) {
    enum class ErrorCode { NO_FILL }
}

abstract class DTBAdResponse {
    abstract val defaultDisplayAdsRequestCustomParams: Map<String, List<String>>
}

interface DTBAdCallback {
    fun onFailure(adError: AdError)

    fun onSuccess(adResponse: DTBAdResponse)
}

class DTBAdRequest {
    private var sizes: List<DTBAdSize> = emptyList()

    fun putCustomTarget(key: String, value: String) {
    }

    fun setSizes(vararg sizes: DTBAdSize) {
        this.sizes = sizes.toList()
    }

    fun loadAd(callback: DTBAdCallback) {
        val slots = sizes.joinToString { "${it.width}x${it.height}" }
        Handler(Looper.getMainLooper()).post {
            callback.onFailure(AdError(AdError.ErrorCode.NO_FILL, "No bid for slots [$slots]"))
        }
    }
}
