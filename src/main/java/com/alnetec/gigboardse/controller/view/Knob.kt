/*
 * A custom View that draws a drawable rotated to an angle between two stops and reports that angle
 * as a value from 0 to 1. Touch positions become the finger's angle around the center. Each move
 * advances the knob by an amount taken from finger speed rather than from the angle swept, and the
 * sign comes from the direction of travel. The clamped angle goes through notifyChangeListener,
 * which sets the drawn angle, computes the normalized result and calls the listener. The state
 * setter does the reverse, turning a value into an angle. setKnobStyle picks the image and stops,
 * and setKnobListener must be called before state is set.
 */
package com.alnetec.gigboardse.controller.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import com.alnetec.gigboardse.R
import com.alnetec.gigboardse.controller.MainActivity

class Knob : View {
    private var knobImage: Drawable? = null

    private var minAngle = 0f
    private var maxAngle = 0f

    /**
     * knobAngle accumulates touch input within the stops; curAngle is what onDraw rotates by, and
     * it may be snapped to a stop when the result rounds to 0 or 1.
     */
    private var knobAngle = 0f
    private var curAngle = 0f

    internal var rate = 0f
    internal var result = 0f

    /**
     * Reciprocal of the angle span, so result = valueUnit * (angle - minAngle); with stops -153
     * and 153 it is 1/306.
     */
    private var valueUnit:Float = 0f

    /**
     * Touch angle in degrees from the previous event, used to find the direction of rotation.
     */
    private var thetaOld = 0f

    private var centerX = 0.toFloat()
    private var centerY = 0.toFloat()

    internal var radius = 0.toFloat()
    internal var width = 0
    internal var height = 0

    private var listener: RotaryKnobListener ? = null
    private var mVelocityTracker: VelocityTracker? = null

    interface RotaryKnobListener {
        fun onKnobChanged(value: Float)
    }

    /**
     * Reading gives the normalized value; writing converts 0..1 to an angle and notifies the
     * listener, which must already be set because it is dereferenced with !!.
     */
    var state: Float
        get() = result
        set(value) {
            // Recomputed here because setAngle changes the stops without updating valueUnit, so
            // touch values follow a new style's range only after state has been set once.
            valueUnit = 1f / (maxAngle - minAngle)

            // convert the normalized value into an angle
            knobAngle = value / valueUnit + minAngle
            // With stops -153 and 153, value 0.5 gives 0.5 * 306 - 153 = 0 degrees, so the image
            // is drawn unrotated.
            curAngle = value / valueUnit + minAngle

            result = valueUnit * (curAngle - minAngle)

            // Values within 0.0001 of either end snap to exactly 0 or 1, and the drawn angle snaps
            // to the matching stop.
            if (result < 0.0001f) {
                result = 0f
                curAngle = minAngle
            } else if (result > 0.9999f) {
                result = 1f
                curAngle = maxAngle
            }

            listener!!.onKnobChanged(result)
            invalidate()
        }

    val double: Double
        get() = Math.round(result.toDouble() * 10000) / 10000.0

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    private fun init() {
        // This image and a 0..300 degree range apply until setKnobStyle is called.
        knobImage = resources.getDrawable(R.drawable.dummy, null)
        rate = 1f
        knobAngle = 0f
        curAngle = 0f

        minAngle = 0f
        maxAngle = 300f
        valueUnit = 1f / (maxAngle - minAngle)
        initListeners()
    }

    fun setKnobStyle(style: Int) {
        // Every style except KNOB_TWIN uses stops at -153 and 153 degrees; KNOB_TWIN overrides
        // them with 0 and 300, and an unknown style falls back to the round image.
        setAngle(-153f, 153f) // default

        when (style) {
            KNOB_TWIN -> {
                setKnobImage(R.drawable.knob_twin_front)
                setAngle(0f, 300f)
            }
            KNOB_COG -> setKnobImage(R.drawable.knob_cog_front)
            KNOB_COG_S -> setKnobImage(R.drawable.knob_cog_small_front)
            KNOB_ROUND -> setKnobImage(R.drawable.knob_round_front)
            KNOB_RECT -> setKnobImage(R.drawable.knob_rect_front)
            KNOB_RECT_B -> setKnobImage(R.drawable.knob_rect_black_front)
            KNOB_RECT_W -> setKnobImage(R.drawable.knob_rect_w_front)
            KNOB_MXR_B -> setKnobImage(R.drawable.knob_mxr_black_front)
            KNOB_MXR_W -> setKnobImage(R.drawable.knob_mxr_white_front)
            KNOB_MXR_I -> setKnobImage(R.drawable.knob_mxr_ivory_front)
            KNOB_TRI_B -> setKnobImage(R.drawable.knob_tri_black_front)
            KNOB_BOSS  -> setKnobImage(R.drawable.knob_boss_front)
            else -> setKnobImage(R.drawable.knob_round_front)
        }
    }

    private fun setKnobImage(resID: Int) {
        // The new drawable gets bounds only in onLayout, so a style change needs a layout pass
        // before it draws at the right size.
        knobImage = resources.getDrawable(resID, null)
    }

    private fun setAngle(minAngle: Float, maxAngle: Float) {
        this.minAngle = minAngle
        this.maxAngle = maxAngle
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        this.width = width
        this.height = height

        // The image is a square as wide as the view, centered on it: 200 by 240 gives radius 100,
        // center (100, 120) and bounds (0, 20, 200, 220).
        radius = (width / 2).toFloat()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        centerX = (width / 2).toFloat()
        centerY = (height / 2).toFloat()

        knobImage!!.setBounds((centerX - radius).toInt(), (centerY - radius).toInt(), (centerX + radius).toInt(), (centerY + radius).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()

        // Rotation is about the view center, matching the drawable bounds set in onLayout.
        canvas.rotate(curAngle, centerX, centerY)
        knobImage!!.draw(canvas)

        canvas.restore()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Returns the touch point's angle around the view center in degrees from 0 to 360, measured
     * from the positive x axis and growing clockwise on screen because y grows downward; a point
     * directly below the center gives 90.
     */
    private fun getTheta(x: Float, y: Float): Float {
        val sx = x - getWidth() / 2.0f
        val sy = y - getHeight() / 2.0f
        val length = Math.sqrt((sx * sx + sy * sy).toDouble()).toFloat()
        val nx = sx / length
        val ny = sy / length
        val theta = Math.atan2(ny.toDouble(), nx.toDouble()).toFloat()
        val rad2deg = (180.0f / Math.PI).toFloat()
        val degrees = theta * rad2deg
        return if (degrees < 0) degrees + 360 else degrees
    }

    internal fun initListeners() {
        setOnTouchListener { v, event ->
            if (mVelocityTracker == null) {
                mVelocityTracker = VelocityTracker.obtain()
            }

            mVelocityTracker!!.addMovement(event)
            val x = event.getX(0)
            val y = event.getY(0)
            var direction = -1
            val theta = getTheta(x, y)

            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    // Stops the enclosing scroll view from taking the gesture while the knob
                    // turns; scrolling is enabled again on ACTION_UP.
                    MainActivity.SCROLL_VIEW.isEnableScrolling = false
                    thetaOld = theta
                }

                MotionEvent.ACTION_MOVE -> {
                    MainActivity.SCROLL_VIEW.isEnableScrolling = false

                    var diff = theta - thetaOld
                    // Crossing 0°/360° is a small turn, not a whole one.
                    if (diff > 180) diff -= 360 else if (diff < -180) diff += 360
                    thetaOld = theta

                    // A positive diff, clockwise on screen, turns the knob up; otherwise direction
                    // stays -1.
                    if (diff > 0)
                        direction = 1

                    // Velocity is in pixels per 10 ms; the x and y magnitudes are summed and
                    // capped at 10, so one move shifts the knob by at most 10 degrees, e.g.
                    // velocities 3 and -4 give a 7 degree step.
                    mVelocityTracker!!.computeCurrentVelocity(10)
                    rate = Math.abs(mVelocityTracker!!.xVelocity) + Math.abs(mVelocityTracker!!.yVelocity)

                    if (rate > 10.0f) rate = 10.0f

                    // Kept within the stops, so turning back moves the knob at once.
                    knobAngle = (knobAngle + rate * direction).coerceIn(minAngle, maxAngle)

                    notifyChangeListener(knobAngle)
                    invalidate()
                }

                MotionEvent.ACTION_UP -> {
                    // The lift applies one more step using the rate left from the last move, since
                    // rate is not recomputed here.
                    var diff = theta - thetaOld
                    if (diff > 180) diff -= 360 else if (diff < -180) diff += 360

                    thetaOld = theta

                    if (diff > 0)
                        direction = 1

                    knobAngle = (knobAngle + rate * direction).coerceIn(minAngle, maxAngle)
                    notifyChangeListener(knobAngle)

                    // The tracker is recycled on lift and obtained again on the next touch event.
                    if (mVelocityTracker != null) {
                        mVelocityTracker!!.recycle()
                        mVelocityTracker = null
                    }

                    invalidate()
                    MainActivity.SCROLL_VIEW.isEnableScrolling = true
                }
            }

            // Consuming every event keeps the whole gesture on this view.
            true
        }
    }

    private fun notifyChangeListener(newAngle: Float) {
        // With no listener set, nothing here runs, so curAngle and the drawn rotation stay put
        // while knobAngle still moves.
        if (listener != null) {
            var check = newAngle

            if (check < minAngle)
                check = minAngle
            else if (check > maxAngle)
                check = maxAngle

            curAngle = check

            // Stops 0 and 300 with an angle of 150 give 150 / 300 = 0.5.
            result = valueUnit * (curAngle - minAngle)

            if (result < 0.0001f) {
                result = 0f
                curAngle = minAngle
            } else if (result > 0.9999f) {
                result = 1f
                curAngle = maxAngle
            }

            listener!!.onKnobChanged(result)
        }
    }

    fun setKnobListener(knobListener: RotaryKnobListener) {
        listener = knobListener
    }

    /**
     * Style codes accepted by setKnobStyle.
     */
    companion object {
        const val KNOB_TWIN = 0
        const val KNOB_COG = 1
        const val KNOB_ROUND = 2
        const val KNOB_RECT = 3
        const val KNOB_MXR_B = 4
        const val KNOB_TRI_B = 5
        const val KNOB_BOSS = 6
        const val KNOB_COG_S = 11
        const val KNOB_RECT_W = 13
        const val KNOB_MXR_W = 14
        const val KNOB_RECT_B = 23
        const val KNOB_MXR_I = 24
    }
}
