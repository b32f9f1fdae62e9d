/*
 * Builds the styled views the watch screens are made of: text, rounded backgrounds, pill buttons,
 * badges and vertical columns, with dp sizes turned into pixels through the display density.
 * button and badge are built from text, shape and dp, so a change to those carries into every
 * button and badge. The two state arrays are shared by every button's colour lists.
 */
package briravan.pakkit.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/** Builds the views every watch screen is made of, in the WatchColors palette. */
object WatchDesign {
    /**
     * The negated attribute matches a view that is not enabled. Colour lists take the first
     * matching entry, so this one wins even while pressed.
     */
    private val disabled = intArrayOf(-android.R.attr.state_enabled)
    private val pressed = intArrayOf(android.R.attr.state_pressed)

    /**
     * Rounds rather than truncates: 26 dp at density 1.5 gives 39 px, and 13 dp at 1.5 gives 19.5,
     * which rounds to 20.
     */
    fun dp(context: Context, n: Int): Int = (n * context.resources.displayMetrics.density).roundToInt()

    fun text(context: Context, value: String, size: Float, color: Int, bold: Boolean): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    fun shape(color: Int, radius: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
    }

    /** A pill-shaped button; disabled and pressed states get their own colours. */
    fun button(context: Context, label: String, primary: Boolean, action: () -> Unit): Button =
        Button(context).apply {
            text = label
            isAllCaps = false
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            val fill = if (primary) WatchColors.ACCENT else WatchColors.SURFACE
            // shape is given colour 0 only to set the 24 dp radius; the colour is then replaced by
            // a state list. The list is ordered disabled, pressed, then the empty set. The empty
            // set matches any state, so it must stay last or it would hide the others.
            background = shape(0, dp(context, 24)).apply {
                color = ColorStateList(
                    arrayOf(disabled, pressed, intArrayOf()),
                    intArrayOf(WatchColors.DISABLED, WatchColors.BADGE_SURFACE, fill),
                )
            }
            // The text changes only for the disabled state; a pressed button keeps its normal text
            // colour over the pressed fill.
            setTextColor(
                ColorStateList(
                    arrayOf(disabled, intArrayOf()),
                    intArrayOf(
                        WatchColors.DISABLED_TEXT,
                        if (primary) WatchColors.ON_ACCENT else WatchColors.TEXT,
                    ),
                ),
            )
            setOnClickListener { action() }
        }

    fun badge(context: Context, value: String, positive: Boolean): TextView =
        text(context, value, 12f, if (positive) WatchColors.POSITIVE else WatchColors.BADGE, true).apply {
            background = shape(
                if (positive) WatchColors.POSITIVE_SURFACE else WatchColors.BADGE_SURFACE,
                dp(context, 12),
            )
            // Horizontal padding of 12 dp matches the 12 dp corner radius, so the text clears the
            // rounded ends.
            setPadding(dp(context, 12), dp(context, 4), dp(context, 12), dp(context, 4))
        }

    fun column(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
}
