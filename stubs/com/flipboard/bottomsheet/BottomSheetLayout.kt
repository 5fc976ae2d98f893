// Stand-in for com.flipboard.bottomsheet.BottomSheetLayout, the maker's own bottom sheet library,
// which no registry serves: a frame holding the screen's content, with a sheet shown over it.
package com.flipboard.bottomsheet

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

/** Told when a sheet has gone. */
interface OnSheetDismissedListener {
    fun onDismissed(bottomSheetLayout: BottomSheetLayout)
}

/** Changes the content view as the sheet moves, and says how much the content is dimmed. */
interface ViewTransformer {
    fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View)

    fun getDimAlpha(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View): Float
}

/** A transformer that dims the content in step with the sheet. */
abstract class BaseViewTransformer : ViewTransformer {
    override fun getDimAlpha(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View) =
        if (maxTranslation == 0f) 0f else translation / maxTranslation * MAX_DIM_ALPHA

    companion object {
        const val MAX_DIM_ALPHA = 0.7f
    }
}

open class BottomSheetLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    enum class State { HIDDEN, PREPARING, PEEKED, EXPANDED }

    fun interface OnSheetStateChangeListener {
        fun onSheetStateChanged(state: State)
    }

    fun interface OnSheetSlideListener {
        fun onSheetSlide(fraction: Float)
    }

    private var sheetView: View? = null
    private var contentView: View? = null
    private var transformer: ViewTransformer? = null
    private var defaultTransformer: ViewTransformer? = null
    private val stateListeners = mutableListOf<OnSheetStateChangeListener>()
    private val dismissedListeners = mutableListOf<OnSheetDismissedListener>()
    private var slideListener: OnSheetSlideListener? = null

    var state = State.HIDDEN
        private set(value) {
            field = value
            stateListeners.toList().forEach { it.onSheetStateChanged(value) }
        }

    /** How far up a peeked sheet shows; by default half the layout. */
    var peekSheetTranslation = 0f
        get() = if (field > 0f) field else height / 2f

    val isSheetShowing: Boolean
        get() = sheetView != null

    fun setContentView(contentView: View) {
        this.contentView = contentView
        addView(contentView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setDefaultViewTransformer(transformer: ViewTransformer?) {
        defaultTransformer = transformer
    }

    fun setOnSheetSlideListener(listener: OnSheetSlideListener?) {
        slideListener = listener
    }

    fun addOnSheetStateChangeListener(listener: OnSheetStateChangeListener) = stateListeners.add(listener)

    fun removeOnSheetStateChangeListener(listener: OnSheetStateChangeListener) = stateListeners.remove(listener)

    fun addOnSheetDismissedListener(listener: OnSheetDismissedListener) = dismissedListeners.add(listener)

    fun removeOnSheetDismissedListener(listener: OnSheetDismissedListener) = dismissedListeners.remove(listener)

    /** Shows [view] as the sheet, peeked, replacing a sheet that shows. */
    @JvmOverloads
    fun showWithSheetView(view: View, viewTransformer: ViewTransformer? = null, onDismissed: OnSheetDismissedListener? = null) {
        if (sheetView != null) dismissSheet()
        state = State.PREPARING
        sheetView = view
        transformer = viewTransformer ?: defaultTransformer
        onDismissed?.let { dismissedListeners.add(it) }
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        moveSheet(peekSheetTranslation, State.PEEKED)
    }

    fun expandSheet() {
        if (sheetView != null) moveSheet(height.toFloat(), State.EXPANDED)
    }

    fun dismissSheet() {
        val view = sheetView ?: return
        moveSheet(0f, State.HIDDEN)
        removeView(view)
        sheetView = null
        transformer = null
        dismissedListeners.toList().forEach { it.onDismissed(this) }
    }

    private fun moveSheet(translation: Float, newState: State) {
        val content = contentView
        val max = height.toFloat()
        if (content != null) transformer?.transformView(translation, max, peekSheetTranslation, this, content)
        slideListener?.onSheetSlide(if (max == 0f) 1f else translation / max)
        state = newState
    }

    /** Kotlin callers set the peek height through the library's Java-style setter. */
    @JvmName("updatePeekSheetTranslation")
    fun setPeekSheetTranslation(translation: Float) {
        peekSheetTranslation = translation
    }
    /** Whether the content darkens behind a shown sheet. */
    var shouldDimContentView = true
}
