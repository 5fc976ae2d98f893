/*
 * Shows a full-screen popup that dims the screen and places a content view plus a triangle arrow
 * on whichever side of the anchor has more room. When anchorTooltips is set, it also cuts a
 * transparent circle over the anchor. show() saves and suspends the anchor's long-click and
 * tooltip, opens the window, registers for back presses and dismisses on activity stop events;
 * dismiss() restores those values and unregisters. The inner PopoverLayout finds the anchor's
 * position in each measure pass and picks a side there, and onLayout relies on the flags that pass
 * sets. Its onTouchEvent forwards anchor touches to the anchor, runs onTapAction, or dismisses the
 * popup.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import app.AppResources.ColorRes
import app.AppResources.DimenRes
import app.AppResources.StyleRes
import app.util.getColorCompat
import app.util.getLocationRelativeTo
import app.util.getStatusBarHeight
import app.util.isWithinRect
import app.util.ActivityTracker.ActivityEvent
import app.util.ActivityTracker
import app.util.observeOnMainThread
import app.util.touchOnView
import app.util.DisplayUtil
import app.util.CollectionUtils.clamp
import flipboard.activities.FlipboardActivity
import flipboard.util.FlipUtil.assertUiThread
import flipboard.util.bindToView
import flipboard.util.findActivity
import kotlin.math.min

/**
 * A popup window anchored to another view. The arrow child will point to the anchor. Can suspend the anchor's
 * long click and tooltip while showing. Also dismisses itself on activity stop events and when the back button is pressed.
 */
class PopoverWindow(
        context: Context,
        private val anchorView: View,
        popoverContentView: View,
        private val orientation: Orientation,
        triangleColor: Int,
        private val anchorTooltips: Boolean,
        private val onTapAction: (() -> Unit)?
) : PopupWindow(context), FlipboardActivity.BackPressedListener {

    /**
     * Root view of the window and also the view the activity-event subscription in show() is bound
     * to.
     */
    private val contentFrame = PopoverLayout(context, popoverContentView, triangleColor)
    /**
     * Holds the anchor's long-click setting, saved in show() and restored in dismiss(); it starts
     * as true, so a dismiss() without a prior show() makes the anchor long-clickable.
     */
    private var anchorLongClickable = true
    /**
     * Only filled on API 26 and above, where View tooltips exist; dismiss() writes it back to the
     * anchor.
     */
    private var savedTooltip: CharSequence? = null
    /**
     * Read through isHighlighted by PopoverLayout.onTouchEvent to decide whether touches on the
     * content are consumed.
     */
    private var highlighted = false

    /**
     * With no background and MATCH_PARENT size, the frame covers the whole window and draws its
     * own scrim and positioning; isOutsideTouchable is also read by PopoverLayout to dismiss on
     * touches beside the content.
     */
    init {
        animationStyle = StyleRes.popoverAnimation
        setBackgroundDrawable(null)
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.MATCH_PARENT
        contentView = contentFrame
        isOutsideTouchable = true
    }

    /**
     * Undoes what show() changed on the anchor, closes the window and stops receiving back
     * presses.
     */
    override fun dismiss() {
        assertUiThread("PopoverWindow:dismiss")
        if (anchorTooltips) {
            anchorView.isLongClickable = anchorLongClickable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                anchorView.tooltipText = savedTooltip
            }
        }
        isFocusable = false
        super.dismiss()
        val activity = DisplayUtil.findActivity(anchorView.context)
        if (activity is FlipboardActivity) {
            activity.unregisterOnBackPressedListener(this)
        }
    }

    /**
     * When true, a touch on the content is consumed and finger-up closes the popup instead of
     * passing through.
     */
    var isHighlighted: Boolean
        get() = highlighted
        set(highlighted) {
            this.highlighted = highlighted
        }

    /**
     * Does nothing if the hosting activity is already finishing; otherwise the anchor state is
     * saved before it is overwritten, so dismiss() can restore it.
     */
    fun show() {
        val context = DisplayUtil.findActivity(anchorView.context)
        if (context is Activity && context.isFinishing) {
            return
        }
        assertUiThread("PopoverWindow:show")
        if (anchorTooltips) {
            anchorLongClickable = anchorView.isLongClickable
            anchorView.isLongClickable = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                savedTooltip = anchorView.tooltipText
                anchorView.tooltipText = null
            }
        }
        // Position 0,0 with NO_GRAVITY puts the full-size frame at the window origin;
        // PopoverLayout places content and arrow itself.
        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
        isFocusable = true
        if (context is FlipboardActivity) {
            context.registerOnBackPressedListener(this)
        }
        // The subscription is bound to contentFrame, so it ends when the frame is detached. A stop
        // event dismisses the popover, also when the activity is finishing.
        ActivityTracker.eventObservable.observeOnMainThread().bindToView(contentFrame)
            .doOnNext { event -> if (event is ActivityEvent.Stopped) { dismiss() } }
            .subscribe()
    }

    /**
     * isShowing is read before dismiss() because dismiss clears it, and the saved value becomes
     * the consumed result.
     */
    override fun onBackPressed(): Boolean {
        // Back button can dismiss the popover. Returns true if the event was consumed.
        val isShowing = isShowing
        if (isShowing) {
            dismiss()
        }
        return isShowing
    }

    private inner class PopoverLayout(context: Context, private val contentView: View, triangleColor: Int) : FrameLayout(context) {
        /**
         * Triangle drawn between anchor and content; its pointing direction is reset in every
         * onMeasure.
         */
        private val arrow: TriangleView
        /**
         * Anchor rectangle in this frame's coordinates, used for drawing, layout and touch
         * hit-testing.
         */
        private val anchorBounds: Rect
        private val anchorLocation: IntArray
        private val dimPaint: Paint
        private val clearPaint: Paint
        /**
         * Set in onMeasure and read in onLayout, so layout is only correct after a measure pass.
         */
        private var placedAbove = false
        private var placedLeft = false
        /**
         * True while a gesture that began inside the anchor is being forwarded to it.
         */
        private var touchInside = false

        override fun dispatchDraw(canvas: Canvas) {
            // Draw background and punch the anchor out of it with transparency.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimPaint)
            if (anchorTooltips) {
                // The circle is centred on the anchor with a radius of half the anchor's width,
                // e.g. a 96px-wide anchor gets a 48px radius; CLEAR makes those scrim pixels
                // transparent.
                canvas.drawCircle(anchorBounds.exactCenterX(), anchorBounds.exactCenterY(), anchorBounds.width() / 2f, clearPaint)
            }
            // Children are drawn after the scrim so content and arrow sit on top of it.
            super.dispatchDraw(canvas)
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            // Position arrow aligned with the center of the anchor, inset by its bounds.
            val arrowLeft: Int
            val arrowTop: Int
            val contentLeft: Int
            val contentTop: Int
            if (orientation == Orientation.VERTICAL) {
                // Example: with the anchor left at 900 and width 100, a 40px arrow goes at 900 +
                // (100 - 40) / 2 = 930.
                arrowLeft = anchorBounds.left + (anchorView.measuredWidth - arrow.measuredWidth) / 2
                arrowTop = if (placedAbove) anchorBounds.top - arrow.measuredHeight else anchorBounds.bottom
                // Centred on the anchor, then clamped to stay inside the frame: with the anchor
                // left 900, width 100, content 400 and frame 1080, 900 + (100 - 400) / 2 = 750 is
                // clamped to 1080 - 400 = 680.
                contentLeft = clamp(anchorBounds.left + (anchorView.measuredWidth - contentView.measuredWidth) / 2, 0, right - left - contentView.measuredWidth)
                // Above, the stack from the top is content, arrow, anchor; below, it is anchor,
                // arrow, content.
                contentTop = if (placedAbove) anchorBounds.top - contentView.measuredHeight - arrow.measuredHeight else anchorBounds.bottom + arrow.measuredHeight
            } else {
                arrowLeft = if (placedLeft) anchorBounds.left - arrow.measuredWidth else anchorBounds.right
                arrowTop = anchorBounds.top + (anchorView.measuredHeight - arrow.measuredHeight) / 2
                contentLeft = if (placedLeft) anchorBounds.left - contentView.measuredWidth - arrow.measuredWidth else anchorBounds.right + arrow.measuredWidth
                // Same clamping as the vertical case, applied to the frame height.
                contentTop = clamp(anchorBounds.top + (anchorView.measuredHeight - contentView.measuredHeight) / 2, 0, bottom - top - contentView.measuredHeight)
            }
            arrow.layout(arrowLeft, arrowTop, arrowLeft + arrow.measuredWidth, arrowTop + arrow.measuredHeight)
            contentView.layout(contentLeft, contentTop, contentLeft + contentView.measuredWidth, contentTop + contentView.measuredHeight)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Use anchor bounds to position arrow on the correct side of the anchor.
            arrow.measure(widthMeasureSpec, heightMeasureSpec)
            // Fills anchorLocation with the anchor's x,y offset relative to this frame.
            getLocationRelativeTo(anchorView, this, anchorLocation)
            anchorBounds[anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchorView.width] = anchorLocation[1] + anchorView.height
            val viewWidth = MeasureSpec.getSize(widthMeasureSpec)
            val viewHeight = MeasureSpec.getSize(heightMeasureSpec)
            val maxContentWidth: Int
            val maxContentHeight: Int
            if (orientation == Orientation.VERTICAL) {
                // Content goes above when the anchor's centre is at or below mid-height, e.g. top
                // 1200 and height 100 in a 2000px frame give 1250 >= 1000.
                placedAbove = anchorBounds.top + anchorView.height / 2 >= viewHeight / 2
                if (placedAbove) {
                    // Room above the anchor, less the arrow and the status bar height.
                    maxContentHeight = anchorBounds.top - arrow.measuredHeight - getStatusBarHeight(context)
                    arrow.setPointDirection(TriangleView.Direction.DOWN)
                } else {
                    maxContentHeight = viewHeight - anchorBounds.bottom - arrow.measuredHeight
                    arrow.setPointDirection(TriangleView.Direction.UP)
                }
                // Width is capped by the popoverMaxSize dimension.
                maxContentWidth = min(viewWidth, resources.getDimensionPixelSize(DimenRes.popoverMaxSize))
            } else {
                // Content goes to the left when the anchor's centre is at or right of mid-width.
                placedLeft = anchorBounds.left + anchorView.width / 2 >= viewWidth / 2
                if (placedLeft) {
                    maxContentWidth = anchorBounds.left - arrow.measuredWidth
                    arrow.setPointDirection(TriangleView.Direction.RIGHT)
                } else {
                    maxContentWidth = viewWidth - anchorBounds.right - arrow.measuredWidth
                    arrow.setPointDirection(TriangleView.Direction.LEFT)
                }
                maxContentHeight = min(viewHeight - getStatusBarHeight(context), resources.getDimensionPixelSize(DimenRes.popoverMaxSize))
            }
            // AT_MOST lets the content be smaller than the space left beside the arrow.
            contentView.measure(MeasureSpec.makeMeasureSpec(maxContentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(maxContentHeight, MeasureSpec.AT_MOST))
            // The frame always takes the full size it is offered.
            setMeasuredDimension(viewWidth, viewHeight)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val eventInAnchor = isWithinRect(event, anchorBounds)
            // Forwarding keeps the anchor's pressed and click behaviour working even though the
            // popup covers it; each forwarded event is a copy from MotionEvent.obtain and is
            // recycled afterwards.
            if (anchorTooltips) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (eventInAnchor) {
                            touchInside = true
                            val forwardEvent = MotionEvent.obtain(event)
                            anchorView.onTouchEvent(forwardEvent)
                            forwardEvent.recycle()
                        }
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Leaving the anchor mid-gesture sends ACTION_CANCEL, so the anchor drops
                        // its pressed state and does not click.
                        if (touchInside && !eventInAnchor) {
                            touchInside = false
                            val forwardEvent = MotionEvent.obtain(event)
                            forwardEvent.action = MotionEvent.ACTION_CANCEL
                            anchorView.onTouchEvent(forwardEvent)
                            forwardEvent.recycle()
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        // Finger-up is forwarded only if the gesture stayed inside the anchor.
                        if (touchInside) {
                            touchInside = false
                            val forwardEvent = MotionEvent.obtain(event)
                            anchorView.onTouchEvent(forwardEvent)
                            forwardEvent.recycle()
                        }
                    }
                }
            }
            if (onTapAction != null && eventInAnchor) {
                // When configured, the anchor view captures touches to perform an action.
                if (event.action == MotionEvent.ACTION_UP) {
                    // The popup is dismissed before the action runs; every event in the anchor is
                    // consumed, so the ACTION_UP arrives here.
                    dismiss()
                    onTapAction.invoke()
                }
                return true
            } else if (touchOnView(event, contentView)) {
                if (isHighlighted) {
                    // Highlighted: capture touches on the content until finger up, then close the popup.
                    if (event.action == MotionEvent.ACTION_UP) {
                        dismiss()
                    }
                    return true
                }
            } else if (isOutsideTouchable) {
                // Dismiss on touches outside the content view.
                dismiss()
                // Any touch outside the content, including a down event, closes the popup.
                return true
            }
            // Reached for content touches when not highlighted, and for outside touches when
            // isOutsideTouchable is false.
            return false
        }

        init {
            arrow = TriangleView(context)
            anchorBounds = Rect()
            anchorLocation = IntArray(2)
            // Fills the whole frame in dispatchDraw with the scrim colour.
            dimPaint = Paint().apply {
                style = Paint.Style.FILL
                color = context.getColorCompat(ColorRes.scrim)
            }
            // CLEAR erases the pixels it covers; anti-aliasing smooths the edge of the cut-out
            // circle.
            clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            }
            // Content is added before the arrow, so the arrow is drawn above it where they meet.
            addView(contentView, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            arrow.setPaintColor(triangleColor)
            arrow.setTriangleSize(context.resources.getDimensionPixelSize(DimenRes.popoverArrowWidth), context.resources.getDimensionPixelSize(DimenRes.popoverArrowHeight))
            addView(arrow)
        }
    }

    /**
     * VERTICAL places content above or below the anchor; HORIZONTAL places it to the left or
     * right.
     */
    enum class Orientation {
        VERTICAL, HORIZONTAL
    }
}
