/*
 * Renders a centered, single-line, uppercased topic label that opens the topic's section when
 * tapped. Its text color and background follow two flags, selected and inverted. Layout attributes
 * can replace the three backgrounds, the default text color and the font size. updateAppearance
 * turns the current flags into a color and a background, and the two setters call it only when a
 * flag actually changes.
 */
package flipboard.gui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import app.R
import app.util.getColorCompat
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.toFormattedTopicTitle
import flipboard.util.TouchScaleHelper

/**
 * A TextView showing a topic tag, colored by whether it is selected or inverted,
 * which can optionally scale while touched.
 */
class TopicTagView : FLTextView {
    private val defaultTextSizeSp = 12f
    private val touchScaler = TouchScaleHelper(this, 0.95f, 100)
    /**
     * Off by default. When on, onTouchEvent hands each event to touchScaler before the normal
     * handling.
     */
    var touchScalingEnabled = false
    private var inverted = false
    private var selected = false
    /**
     * These hold resource ids, not resolved values, and applyAttributes may replace each one with
     * an id supplied in the layout.
     */
    private var selectedBackground = R.drawable.ic_topic_tag_selected_bg
    private var defaultBackground = R.drawable.ic_topic_tag_bg
    private var invertedBackground = R.drawable.ic_topic_tag_selected_inverted_bg
    private var defaultTextColor = R.color.topic_tag_text

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        gravity = Gravity.CENTER
        setMaxLines(1)
        setEllipsize(TextUtils.TruncateAt.END)
        letterSpacing = 0.05f
        setTypeface(FlipboardManager.instance.defaultTypeface)
        applyAttributes(attrs, 0)
    }

    private fun applyAttributes(attrs: AttributeSet, defStyle: Int) {
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.FeedTagView, defStyle, 0)
        val size = a.getDimensionPixelSize(R.styleable.FeedTagView_fontSize, -1)
        // -1 marks a missing fontSize, which falls back to 12sp. A supplied size is already in
        // pixels, so it is applied as COMPLEX_UNIT_PX.
        if (size == -1) {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, defaultTextSizeSp)
        } else {
            applyTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
        selectedBackground = a.getResourceId(R.styleable.FeedTagView_selectedBackground, selectedBackground)
        defaultBackground = a.getResourceId(R.styleable.FeedTagView_defaultBackground, defaultBackground)
        invertedBackground = a.getResourceId(R.styleable.FeedTagView_invertedBackground, invertedBackground)
        defaultTextColor = a.getResourceId(R.styleable.FeedTagView_defaultTextColor, defaultTextColor)
        // Runs with both flags false, so a freshly inflated tag shows the default background and
        // text color.
        updateAppearance(inverted, selected)
        a.recycle()
    }

    private fun updateAppearance(inverted: Boolean, selected: Boolean) {
        val textColor: Int
        val background: Int
        // Selected wins over inverted: with both true, the tag uses selectedBackground. Selected
        // and inverted share the same text color and differ only in background.
        if (selected) {
            textColor = R.color.selected_topic_tag_text
            background = selectedBackground
        } else if (inverted) {
            textColor = R.color.selected_topic_tag_text
            background = invertedBackground
        } else {
            textColor = defaultTextColor
            background = defaultBackground
        }
        setTextColor(context.getColorCompat(textColor))
        setBackgroundResource(background)
    }

    /**
     * Returns this class's own flag. setSelected does not call super, so the View's built-in
     * selected state and drawable state stay unchanged.
     */
    override fun isSelected(): Boolean {
        return selected
    }

    /***
     * 绑定话题 tag，点击时打开该话题。
     *
     * @param section  当前话题所在列表
     * @param item     当前 item
     * @param topicSectionLink 话题 tag
     */
    fun bindTopic(section: Section?, item: FeedItem, topicSectionLink: FeedSectionLink) {
        setTopicText(topicSectionLink.title)
        // Replaces any earlier listener, so rebinding a reused view points the tap at the latest
        // link. The item's flint ad value is passed along with the section.
        setOnClickListener {
            SectionLauncher.fromSectionLink(topicSectionLink, item.getFlintAd(), section)
                    .startActivityForSection(context, "topic_tag")
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) {
            touchScaler.handleTouchEvent(event)
        }
        // The scaler never consumes the event; the result always comes from the superclass.
        return super.onTouchEvent(event)
    }

    override fun setInverted(inverted: Boolean) {
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateAppearance(this.inverted, selected)
        }
    }

    override fun setSelected(selected: Boolean) {
        if (this.selected != selected) {
            this.selected = selected
            updateAppearance(this.inverted, selected)
        }
    }

    fun setTopicText(topicDisplayName: String?) {
        // Null becomes an empty string, which is then uppercased in the view's text locale, so
        // "tech news" reaches toFormattedTopicTitle as "TECH NEWS".
        val upped = topicDisplayName.orEmpty().uppercase(textLocale)
        setText(upped.toFormattedTopicTitle())
    }
}
