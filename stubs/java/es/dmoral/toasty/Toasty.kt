/*
 * Small replacement for the Toasty library (es.dmoral.toasty), which no registry here serves:
 * custom() builds a Toast that shows the message, with its icon, on a background of the given
 * colour, for the given duration.
 */
package es.dmoral.toasty

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

object Toasty {
    fun custom(context: Context, message: CharSequence, iconRes: Int, tintColor: Int, duration: Int,
               withIcon: Boolean, shouldTint: Boolean): Toast {
        val density = context.resources.displayMetrics.density
        val padding = (12 * density).toInt()
        val layout = LinearLayout(context)
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        layout.background = GradientDrawable().apply {
            cornerRadius = 24 * density
            setColor(if (shouldTint) tintColor else Color.DKGRAY)
        }
        if (withIcon) {
            val icon = ImageView(context)
            icon.setImageResource(iconRes)
            layout.addView(icon, LinearLayout.LayoutParams((24 * density).toInt(), (24 * density).toInt()))
        }
        val text = TextView(context)
        text.text = message
        text.setTextColor(Color.WHITE)
        text.setPadding(padding, 0, 0, 0)
        layout.addView(text)

        val toast = Toast.makeText(context, message, duration)
        @Suppress("DEPRECATION")
        toast.view = layout
        return toast
    }
}
