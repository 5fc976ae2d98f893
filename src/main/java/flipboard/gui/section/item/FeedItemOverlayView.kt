/*
 * Shows a feed item as a full-view image with image or text overlays layered on top, all as
 * children of one FrameLayout. When the item is a single-page image, bindItem first adds that
 * image at full size, and then setOverlays adds each overlay for the current page, placed by its
 * alignment and insets. Call setIndex and setLayoutHeights before bindItem, because page filtering
 * and every margin read pageIndex, headerHeight and availableHeight while views are built. Image
 * overlays are stored in mediaViews so that setCarouselPageActive can switch them on and off
 * later. A click on an overlay goes through the ad manager when the item has a flint ad, then the
 * URL handler, and otherwise an external view intent.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import common.R
import app.ads.video.isWithinTolerance
import app.util.DisplayUtil
import app.util.getColorCompat
import flipboard.gui.FLMediaView
import flipboard.gui.scaleType
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.CarouselPageListener
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.findActivity

internal class FeedItemOverlayView(context: Context) : FrameLayout(context), SectionItem, CarouselPageListener {
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    private var headerHeight = 0
    /**
     * Stays at the full screen height until setLayoutHeights is called.
     */
    private var availableHeight = DisplayUtil.getScreenHeight()
    private val baseMargin = 12
    private val fontScale = 0.9
    /**
     * An overlay is added only when its targetMultipageIndex equals this value, so before setIndex
     * only overlays targeting -1 appear.
     */
    private var pageIndex = -1
    /**
     * Holds only the overlay images, not the full-view image from bindItem, and bindItem clears it
     * before overlays are built.
     */
    private var mediaViews: List<FLMediaView> = emptyList()

    init {
        background = ColorDrawable(Color.TRANSPARENT)
    }

    /**
     * Turns each matching overlay into an image view, a text view or nothing, attaches its
     * click-out, works out gravity, margins and size, then adds it.
     */
    private fun setOverlays(overlays: List<OverlayCustomizations>) {
        for (overlay in overlays) {
            if (overlay.targetMultipageIndex != pageIndex) {
                continue
            }
            val view = if (overlay.image != null) {
                FLMediaView(context).also {
                    // No-crop images keep their size inside the bounds, while other images are
                    // fitted both in the view and in the load request.
                    if (overlay.image.noCrop()) {
                        it.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        ImageManager.createBuilder(context).load(overlay.image).into(it)
                    } else {
                        it.scaleType = ImageView.ScaleType.FIT_CENTER
                        ImageManager.createBuilder(context).load(overlay.image).fitCenter().into(it)
                    }
                    mediaViews += it
                }
            } else if (overlay.text != null) {
                FLStaticTextView(context).also {
                    it.text = overlay.text
                    // The typeface changes only when weight and type are both present, and
                    // otherwise the default stays.
                    if (overlay.fontWeight != null && overlay.fontType != null) {
                        val typeface = FlipboardManager.instance.getTypefaceByWeightAndType(overlay.fontWeight, overlay.fontType)
                        it.typeface = typeface
                    }
                    it.lineSpacingMultiplier = overlay.lineHeightMultiple
                    it.setTextColor(context.getColorCompat(R.color.white))
                    // The size is scaled by fontScale and truncated, so 20 becomes 18 and 15
                    // becomes 13.
                    it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (overlay.fontSize * fontScale).toInt())
                }
            } else {
                null
            }

            if (view != null) {
                val clickOutUrl = overlay.clickOutURL
                if (clickOutUrl != null) {
                    view.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // The item is read when the click happens, so the item bound most
                            // recently decides how the click is handled.
                            val flintAd = feedItem.getFlintAd()
                            if (flintAd != null) {
                                FLAdManager.handleAdClick(findActivity(), section, flintAd, clickOutUrl)
                                FLAdManager.logAdClick(feedItem.clickValue, feedItem.clickTrackingUrls, flintAd, false)
                            } else if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(clickOutUrl), "advertisement", null)) {
                                context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(clickOutUrl)))
                            }
                        }
                    })
                }
                val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val vertGravity = when (overlay.verticalAlignment) {
                    "top" -> Gravity.TOP
                    "center" -> Gravity.CENTER_VERTICAL
                    "bottom" -> Gravity.BOTTOM
                    else -> 0
                }
                val horizGravity = when (overlay.horizontalAlignment) {
                    "left" -> Gravity.LEFT
                    "center" -> Gravity.CENTER_HORIZONTAL
                    "right" -> Gravity.RIGHT
                    else -> 0
                }
                // An alignment string that is not recognised gives 0, which adds no gravity bits
                // for that axis.
                params.gravity = vertGravity or horizGravity

                var leftInset = overlay.leftInset
                var rightInset = overlay.rightInset
                // With left 8 and right 20, text gets 20 on both sides.
                if (horizGravity == Gravity.CENTER_HORIZONTAL) {
                    // centered: images drop the insets, text uses the wider inset on both sides
                    if (overlay.image != null) {
                        leftInset = 0f
                        rightInset = 0f
                    } else if (rightInset > leftInset) {
                        leftInset = rightInset
                    } else {
                        rightInset = leftInset
                    }
                }

                // Top and bottom insets are scaled by how much of the screen remains below the
                // header. With available 1800, header 200 and screen 2000, the ratio is 0.8, so a
                // topInset of 50 gives 12 + 40 = 52 dp.
                val height = availableHeight - headerHeight
                val resizeRatio = height.toFloat() / DisplayUtil.getScreenHeight()
                params.leftMargin = DisplayUtil.dpToPx(baseMargin + leftInset, context)
                params.rightMargin = DisplayUtil.dpToPx(baseMargin + rightInset, context)
                var topMargin = DisplayUtil.dpToPxWithinHeight(baseMargin + (resizeRatio * overlay.topInset), height)
                // A top-aligned overlay whose margin in pixels is less than the header height is
                // pushed down by the full header height. For example, 100 with a header of 150
                // becomes 250.
                if (vertGravity == Gravity.TOP && topMargin < headerHeight) {
                    topMargin += headerHeight
                }
                params.topMargin = topMargin
                params.bottomMargin = DisplayUtil.dpToPxWithinHeight(baseMargin + (resizeRatio * overlay.bottomInset), height)

                // An explicit maximum size wins only when both sides are positive. Otherwise
                // images use their original size times imageScale, and text stays wrap_content.
                if (overlay.imageMaxWidth > 0 && overlay.imageMaxHeight > 0) {
                    params.width = DisplayUtil.dpToPx(overlay.imageMaxWidth, context)
                    params.height = DisplayUtil.dpToPxWithinHeight(overlay.imageMaxHeight, availableHeight)
                } else if (overlay.image != null) {
                    val scale = DisplayUtil.imageScale(overlay.image.original_width, overlay.image.original_height)
                    params.width = DisplayUtil.imageWidthToPx(overlay.image.original_width * scale)
                    params.height = DisplayUtil.imageHeightToPx(overlay.image.original_height * scale, availableHeight)
                }
                addView(view, params)
            }
        }
    }

    override fun bindItem(section: Section, item: FeedItem) {
        this.feedItem = item
        this.section = section

        // The full-view image is added only for single-page image items.
        if (item.isImage() && !item.isMultiPage()) {
            val height = item.image?.original_height
            val width = item.image?.original_width
            // Here the header is added to the available height, whereas the overlay margins
            // subtract it.
            val displayHeight = availableHeight + headerHeight
            val screenWidth = DisplayUtil.getScreenWidth()

            val view = FLMediaView(context)
            val imageRequest = ImageManager.createBuilder(context)
                    .load(item.image)
            if (width != null && height != null) {
                // Gives the scale that covers the screen. An image of 1200x600 (ratio 2.0) on a
                // 1080x1920 screen (ratio 0.5625) is wider than the display, so the scale is
                // 1920/600 = 3.2.
                val aspectRatio = width * 1f / height
                val displayAspectRatio = screenWidth * 1f / displayHeight
                val scale = if (aspectRatio > displayAspectRatio) {
                    displayHeight * 1f / height
                } else {
                    screenWidth * 1f / width
                }
                // The tolerance passed in is 25 dp converted to pixels for the hosting activity.
                val withinCap = isWithinTolerance(
                        width, height, screenWidth, displayHeight, scale, DisplayUtil.dpToPx(25f, findActivity())
                )

                // image can't fill the screen closely enough: fit it and tint the background
                if (!withinCap) {
                    view.scaleType = ImageView.ScaleType.FIT_CENTER
                    imageRequest.fitCenter()
                    // The background is ad_gray blended with the first dominant colour, or black
                    // when no dominant colours exist.
                    val dominantColor = item.image?.dominantColors ?: IntArray(0)
                    val background = if (dominantColor.isNotEmpty()) {
                        DisplayUtil.blendColors(context.getColorCompat(R.color.ad_gray), dominantColor[0])
                    } else {
                        Color.BLACK
                    }
                    setBackground(ColorDrawable(background))
                }
                // When either original dimension is null, the request is never started and an
                // empty media view is still added.
                imageRequest.into(view)
            }
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        // Cleared here so that overlay images from an earlier bind are not toggled by
        // setCarouselPageActive.
        mediaViews = emptyList()
        setOverlays(item.getOverlayCustomizations() ?: emptyList())
    }

    /**
     * Both values feed into overlay margins and image sizing, so they take effect only for later
     * bindItem calls.
     */
    fun setLayoutHeights(headerHeight: Int, availableHeight: Int) {
        this.headerHeight = headerHeight
        this.availableHeight = availableHeight
    }

    override fun getView(): FeedItemOverlayView {
        return this
    }

    override fun isItemVisible(pixelsFromTop: Int): Boolean {
        return false
    }

    override fun isInteractive(): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun setClickListener(component: Int, clickListener: View.OnClickListener) {

    }

    /**
     * Only overlay images respond, and the full-view image and text overlays are not affected.
     */
    override fun setCarouselPageActive(active: Boolean) {
        mediaViews.forEach { it.setActive(active) }
    }

    /**
     * Selects which overlays setOverlays keeps, so it must run before bindItem.
     */
    fun setIndex(pageIndex: Int) {
        this.pageIndex = pageIndex
    }
}
