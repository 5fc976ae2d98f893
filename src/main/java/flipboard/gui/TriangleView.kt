/*
 * Draws a filled triangle that points up, down, left, right, or toward the start or end of the
 * layout, with its apex centered or pushed to one side. updateGeometry builds only an up- or
 * right-pointing path, and onDraw rotates the canvas 180 degrees for the down and left cases. Size
 * and direction feed both the path and onMeasure, so changing them rebuilds the path and requests
 * a new layout. START and END resolve against the layout direction, which onDraw rechecks before
 * each draw.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.R

class TriangleView : View {
    private val paint: Paint = Paint().also {
        it.style = Paint.Style.FILL
    }

    private var triangleBase: Int = 0
    private var triangleHeight: Int = 0
    private val path = Path()
    private var direction: Direction = Direction.UP
    /**
     * True for DOWN and LEFT once START and END are resolved. These reuse the UP or RIGHT path and
     * are drawn turned 180 degrees.
     */
    private var rotated = true

    enum class Direction(private val relative: Boolean = false) {
        UP, DOWN, LEFT, RIGHT, START(true), END(true);

        fun isRelative(): Boolean = relative

        fun toAbsoluteDirection(isRtl: Boolean): Direction {
            return when (this) {
                START -> if (isRtl) RIGHT else LEFT
                END -> if (isRtl) LEFT else RIGHT
                else -> this
            }
        }
    }

    private var alignment: Alignment = Alignment.CENTER
    /**
     * The layout direction used by the last path build. It is -1 before the first build and is
     * compared in onDraw to detect a change.
     */
    private var lastLayoutDirection: Int = -1

    private enum class Alignment(private val relative: Boolean = false) {
        CENTER, TOP, BOTTOM, LEFT, RIGHT, START(true), END(true);

        fun isRelative(): Boolean = relative

        fun toAbsoluteAlignment(isRtl: Boolean): Alignment {
            return when (this) {
                START -> if (isRtl) RIGHT else LEFT
                END -> if (isRtl) LEFT else RIGHT
                else -> this
            }
        }
    }

    constructor(context: Context) : super(context) {
        updateGeometry()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readAttributes(context, attrs)
        updateGeometry()
    }

    private fun readAttributes(context: Context, attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.TriangleView, 0, 0)
        paint.color = a.getColor(R.styleable.TriangleView_paintColor, paint.color)
        triangleBase = a.getDimensionPixelSize(R.styleable.TriangleView_triangleBase, triangleBase)
        triangleHeight = a.getDimensionPixelSize(R.styleable.TriangleView_triangleHeight, triangleHeight)
        // Enum attributes are mapped by ordinal, so their XML values must follow declaration
        // order, with UP at 0 and END at 5. A missing or out-of-range value falls back to UP here,
        // and to CENTER for alignment.
        direction = Direction.values().getOrNull(a.getInt(R.styleable.TriangleView_triangleDirection, -1)) ?: Direction.UP
        alignment = Alignment.values().getOrNull(a.getInt(R.styleable.TriangleView_triangleAlignment, -1)) ?: Alignment.CENTER
        a.recycle()
    }

    private fun updateGeometry() {
        lastLayoutDirection = layoutDirection
        val isRtl = lastLayoutDirection == View.LAYOUT_DIRECTION_RTL
        val direction = direction.toAbsoluteDirection(isRtl)
        val alignment = alignment.toAbsoluteAlignment(isRtl)

        var bx = triangleBase.toFloat()
        val by = triangleHeight.toFloat()

        path.reset()
        rotated = direction == Direction.DOWN || direction == Direction.LEFT
        when (direction) {
            // The base runs along the bottom edge and the apex sits on the top edge. For example,
            // a centered triangle with base 20 and height 10 traces (0,10), (20,10), (10,0).
            Direction.UP, Direction.DOWN -> {
                path.moveTo(0f, by)
                path.lineTo(bx, by)
                when (alignment) {
                    // The 180-degree turn mirrors rotated shapes horizontally, so the apex is
                    // placed at the opposite end. TOP and BOTTOM fall to the centered case here.
                    Alignment.LEFT -> bx = if (rotated) bx else 0f
                    Alignment.RIGHT -> bx = if (rotated) 0f else bx
                    else -> bx /= 2f
                }
                path.lineTo(bx, 0f)
            }
            else -> {
                // The base runs down the left edge, triangleBase long, and the apex reaches x =
                // triangleHeight, pointing right. LEFT and RIGHT fall to the centered case here.
                path.moveTo(0f, 0f)
                path.lineTo(0f, bx)
                when (alignment) {
                    Alignment.BOTTOM -> bx = if (rotated) 0f else bx
                    Alignment.TOP -> bx = if (rotated) bx else 0f
                    else -> bx /= 2f
                }
                path.lineTo(by, bx)
            }
        }
        path.close()

        // The rotation about the view center moves the right and bottom padding to the left and
        // top, so rotated paths are offset by those instead.
        val tx = (if (rotated) paddingRight else paddingLeft).toFloat()
        val ty = (if (rotated) paddingBottom else paddingTop).toFloat()
        path.offset(tx, ty)
    }

    /**
     * Does not invalidate; the new color appears on the next draw.
     */
    fun setPaintColor(color: Int) {
        paint.color = color
    }

    fun setTriangleSize(triangleBase: Int, triangleHeight: Int) {
        if (this.triangleBase != triangleBase || this.triangleHeight != triangleHeight) {
            this.triangleBase = triangleBase
            this.triangleHeight = triangleHeight
            updateGeometry()
            requestLayout()
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Only START and END settings depend on layout direction. The path is rebuilt only when
        // one of them is used and the direction has changed since the last build, for example once
        // a right-to-left direction resolves after construction.
        if ((direction.isRelative() || alignment.isRelative()) && lastLayoutDirection != layoutDirection) {
            updateGeometry()
        }
        val width = measuredWidth
        val height = measuredHeight
        if (rotated) {
            canvas.save()
            canvas.rotate(180f, width / 2f, height / 2f)
        }
        canvas.drawPath(path, paint)
        if (rotated) {
            canvas.restore()
        }
    }

    /**
     * Ignores the parent's measure specs. The size is the triangle plus padding, with base and
     * height swapped for sideways directions, which include START and END.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val paddingHorizontal = paddingLeft + paddingRight
        val paddingVertical = paddingTop + paddingBottom
        when (direction) {
            Direction.UP, Direction.DOWN -> setMeasuredDimension(triangleBase + paddingHorizontal, triangleHeight + paddingVertical)
            else -> setMeasuredDimension(triangleHeight + paddingHorizontal, triangleBase + paddingVertical)
        }
    }

    fun setPointDirection(direction: Direction) {
        // Switching between vertical and sideways directions swaps width and height, which is why
        // a new layout is requested.
        if (this.direction != direction) {
            this.direction = direction
            updateGeometry()
            requestLayout()
            invalidate()
        }
    }
}
