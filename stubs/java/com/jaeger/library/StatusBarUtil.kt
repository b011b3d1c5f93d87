// Stand-in for StatusBarUtil (not served by any registry here): only the members this app calls, written from its callers.
package com.jaeger.library

import android.app.Activity
import android.graphics.Color
import android.view.WindowManager

object StatusBarUtil {
    private const val DEFAULT_STATUS_BAR_ALPHA = 112

    /** Paints the status bar in [color], darkened a little so its icons stay readable. */
    @JvmStatic
    fun setColor(activity: Activity, color: Int) {
        val window = activity.window
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = darken(color, DEFAULT_STATUS_BAR_ALPHA)
    }

    private fun darken(color: Int, alpha: Int): Int {
        val keep = 1f - alpha / 255f
        return Color.argb(
            255,
            (Color.red(color) * keep + 0.5f).toInt(),
            (Color.green(color) * keep + 0.5f).toInt(),
            (Color.blue(color) * keep + 0.5f).toInt()
        )
    }
}
