package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import java.util.Locale

/**
 * A view that draws text as a fixed layout: it shows only the lines that fit its height (none when
 * not even one fits, so it measures 0 high), ellipsizes the last one, and can leave a corner free
 * so the text wraps beside another view.
 */
class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    enum class Corner { TOP_RIGHT }

    val textPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
    var text: CharSequence = ""
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }
    var maxLines = Int.MAX_VALUE
    private var minLines = 0
    private var exclusionCorner: Corner? = null
    private var exclusionWidth = 0
    private var exclusionHeight = 0
    private var direction: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
    private var staticLayout: StaticLayout? = null

    init {
        val ids = intArrayOf(android.R.attr.textSize, android.R.attr.textColor, android.R.attr.maxLines, android.R.attr.minLines).sortedArray()
        val a = context.obtainStyledAttributes(attrs, ids)
        textPaint.textSize = a.getDimension(ids.indexOf(android.R.attr.textSize), 15 * resources.displayMetrics.scaledDensity)
        textPaint.color = a.getColor(ids.indexOf(android.R.attr.textColor), Color.BLACK)
        maxLines = a.getInt(ids.indexOf(android.R.attr.maxLines), Int.MAX_VALUE)
        minLines = a.getInt(ids.indexOf(android.R.attr.minLines), 0)
        a.recycle()
    }

    /** Sets the text; its language picks the direction the lines run in. */
    fun setText(text: CharSequence, language: String?) {
        direction = if (language != null && TextUtils.getLayoutDirectionFromLocale(Locale(language)) == LAYOUT_DIRECTION_RTL) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR
        this.text = text
    }

    fun setTextWithLanguage(text: CharSequence, language: String?) = setText(text, language)

    fun setTextColor(color: Int) {
        textPaint.color = color
        invalidate()
    }

    fun setTextSize(unit: Int, size: Int) {
        textPaint.textSize = TypedValue.applyDimension(unit, size.toFloat(), resources.displayMetrics)
        requestLayout()
    }

    fun getMinLines(): Int = minLines

    fun getLineHeight(): Int = textPaint.getFontMetricsInt(null)

    /**
     * Lines whose top lies within [height] px of the text's top get only [width] px, leaving the rest
     * of that band free at [corner]. A null corner wraps the text over the full width again.
     */
    fun setExclusion(corner: Corner?, width: Int, height: Int) {
        exclusionCorner = corner
        exclusionWidth = width
        exclusionHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val horizontalPadding = paddingLeft + paddingRight
        val verticalPadding = paddingTop + paddingBottom
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            Math.ceil(Layout.getDesiredWidth(text, textPaint).toDouble()).toInt() + horizontalPadding
        } else MeasureSpec.getSize(widthMeasureSpec)
        val textWidth = Math.max(0, width - horizontalPadding)
        val lineHeight = getLineHeight()

        var lines = maxLines
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && lineHeight > 0) {
            lines = Math.min(lines, (MeasureSpec.getSize(heightMeasureSpec) - verticalPadding) / lineHeight)
        }
        if (lines <= 0 || text.isEmpty()) {
            staticLayout = null
            setMeasuredDimension(width, if (lines <= 0) 0 else resolveSize(minLines * lineHeight + verticalPadding, heightMeasureSpec))
            return
        }

        val builder = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, textWidth)
                .setTextDirection(direction)
                .setMaxLines(lines)
                .setLineSpacing(0f, lineSpacingMultiplier)
                .setEllipsize(TextUtils.TruncateAt.END)
        if (exclusionCorner == Corner.TOP_RIGHT && lineHeight > 0 && exclusionWidth < textWidth) {
            // One indent per line in the band, then 0: the last value holds for every later line.
            val bandLines = (exclusionHeight + lineHeight - 1) / lineHeight
            val rightIndents = IntArray(bandLines + 1) { if (it < bandLines) textWidth - Math.max(0, exclusionWidth) else 0 }
            builder.setIndents(null, rightIndents)
        }
        val layout = builder.build()
        staticLayout = layout
        val textHeight = Math.max(layout.height, minLines * lineHeight)
        setMeasuredDimension(width, resolveSize(textHeight + verticalPadding, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val layout = staticLayout ?: return
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        layout.draw(canvas)
        canvas.restore()
    }

    /** The face the text is drawn in. */
    var typeface: Typeface?
        get() = textPaint.typeface
        set(value) {
            textPaint.typeface = value
            requestLayout()
            invalidate()
        }

    /** The line height as a multiple of the font's own line spacing. */
    var lineSpacingMultiplier: Float = 1f
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }
}
