/*
 * Shows a native ad feed item by wrapping a ConstructedNativeAdView, optionally inside a
 * NativeAdView that receives the item's dfpUnifiedNativeAd. bindItem stores the item, wires click
 * handling and sets two callbacks on the content view. The first starts or finishes a vendor
 * verification session as the page offset reaches or leaves zero. The second reveals the wrapper
 * and logs custom-template impressions once the content view reports its session has begun. The
 * pageVisible flag keeps the last offset state between callbacks, so each transition is handled
 * once.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.AppResources
import app.ads.video.NativeAdSession
import com.google.android.gms.ads.nativead.NativeAdView
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.findActivity

internal class NativeAdItemView(
    private val context: Context,
    withNativeAdView: Boolean
) : SectionItem {
    private val padding: Int = context.resources.getDimensionPixelSize(AppResources.ResIds.nativeAdPadding)
    private val bottomPadding: Int = context.resources.getDimensionPixelSize(AppResources.ResIds.nativeAdBottomPadding)
    private val contentView = ConstructedNativeAdView.create(context, videoEnabled = true)
    private val nativeAdView: NativeAdView?
    private val containerView: ViewGroup
    private lateinit var adItem: FeedItem
    private var verificationSession: NativeAdSession? = null

    private var pageVisible: Boolean = false

    init {
        contentView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Padding goes on whichever view is outermost: the content view here, or the NativeAdView
        // wrapper below.
        if (!withNativeAdView) {
            contentView.setPadding(padding, padding, padding, bottomPadding)
        }
        nativeAdView = if (withNativeAdView) {
            contentView.createNativeAdView().apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setPadding(padding, padding, padding, bottomPadding)
                // Stays hidden until the content view's onSessionBegun callback, set in bindItem,
                // makes it visible.
                visibility = View.GONE
            }
        } else {
            null
        }

        // getView returns this, so the wrapper is what gets attached when it exists.
        containerView = nativeAdView ?: contentView
    }

    /**
     * A new session replaces the field only when the ad has vendor scripts; otherwise the previous
     * session stays in place.
     */
    private fun createVerification() {
        val vendorScripts = adItem.getFlintAd()?.vendor_verification_scripts
        if (vendorScripts != null) {
            verificationSession = NativeAdSession.create(contentView, context, vendorScripts, false)
        }
    }


    override fun bindItem(section: Section?, item: FeedItem?) {
        if (item == null) {
            return
        }
        adItem = item
        // Without refersTo, binding stops after adItem is stored, so no ad, content, listeners or
        // verification are set up.
        val refersTo = item.refersTo ?: return
        nativeAdView?.setNativeAd(adItem.dfpUnifiedNativeAd)
        contentView.setItem(adItem)

        // A NativeAdView or custom template ad handles its own clicks; only other ads get a
        // handler that opens the ad and logs the click.
        if (nativeAdView != null || refersTo.isDfpCustomTemplateAd()) {
            contentView.setOnClickListener(null)
        } else {
            contentView.setOnClickListener {
                FLAdManager.handleAdClick(contentView.findActivity(), section, refersTo.getFlintAd(), refersTo.sourceURL)
                FLAdManager.logAdClick(refersTo.clickValue, refersTo.clickTrackingUrls, refersTo.getFlintAd(), false)
            }
        }

        // Example: if the offset reaches zero while pageVisible is false, the session starts and
        // records an impression. When it leaves zero, the session finishes and a fresh one is
        // created for the next visit. Repeated reports of the same state do nothing.
        contentView.onPageOffsetChanged = { pageOffsetIsZero ->
            verificationSession?.apply {
                if (!pageVisible && pageOffsetIsZero) {
                    startSession()
                    recordImpression()
                } else if (pageVisible && !pageOffsetIsZero) {
                    finishSession()
                    createVerification()
                }
            }
            pageVisible = pageOffsetIsZero
        }

        contentView.onSessionBegun = {
            nativeAdView?.visibility = View.VISIBLE
            adItem.getFlintAd()?.let {
                // The impression is logged from here only for custom-template ads.
                if (adItem.dfpNativeCustomTemplateAd != null) {
                    FLAdManager.logImpression(it.impressionValue, FLAdManager.AdEvent.IMPRESSION, it.impression_tracking_urls, false, it, contentView)
                }
            }
        }
        // The facebook and native_adx sub types get no verification session from this view.
        when (adItem.getFlintAd()?.sub_type) {
            "facebook",
            "native_adx" -> {
            }
            else -> createVerification()
        }
    }

    override fun getItem(): FeedItem = adItem

    override fun getView(): ViewGroup {
        return containerView
    }

    override fun setClickListener(index: Int, onClickListener: View.OnClickListener) {
    }

    override fun isItemVisible(offset: Int): Boolean {
        return false
    }

    override fun isInteractive(): Boolean {
        return false
    }

}
