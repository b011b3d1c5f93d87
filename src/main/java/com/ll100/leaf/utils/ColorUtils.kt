/*
 * Adjusts colors through their HSV value, reads the theme's primary color, and turns a string into
 * a repeatable color by hashing it into a hue. The name-based methods keep a base color's
 * saturation and lightness and swap in only the hashed hue, so equal names always give equal
 * colors.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import androidx.appcompat.app.AppCompatDelegate
import com.ll100.bang_speak.R
import java.security.MessageDigest

class ColorUtils {
  companion object {
    fun darkenColor(color: Int, amount: Float): Int {
      val hsv = FloatArray(3)
      Color.colorToHSV(color, hsv)
      // Scales brightness down; for example, amount 0.2 turns a value of 0.5 into 0.4.
      hsv[2] *= (1 - amount)
      return Color.HSVToColor(hsv)
    }

    fun getPrimaryColor(context: Context): Int {
      val typedValue = TypedValue()
      val theme = context.getTheme()
      theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
      // With resolveRefs true, data holds the resolved color itself rather than a reference to it.
      return typedValue.data
    }

    fun lightenColor(color: Int, amount: Float): Int {
      val hsv = FloatArray(3)
      Color.colorToHSV(color, hsv)
      // This is the inverse of darkenColor; for example, amount 0.2 turns a value of 0.4 back into
      // 0.5.
      hsv[2] /= (1 - amount)
      return Color.HSVToColor(hsv)
    }

    fun colorFromName(name: String): Int {
      // Hue is taken from the first two bytes of the name's MD5 digest
      val bgMd5 = MessageDigest.getInstance("MD5").digest(name.toByteArray())
      val md5Value = bgMd5[0].toUByte().toInt() * 256 + bgMd5[1].toUByte().toInt()
      // Maps 0..65535 onto 0..360 degrees; for example, bytes 0x80, 0x00 give 32768 and a hue near
      // 180.
      val hue = md5Value.toFloat() / 65535 * 360

      val hsv = FloatArray(3)
      // The array holds HSL, not HSV, and index 0 is the only entry replaced.
      androidx.core.graphics.ColorUtils.colorToHSL(Color.parseColor("#96AED3"), hsv)
      hsv[0] = hue
      return androidx.core.graphics.ColorUtils.HSLToColor(hsv)
    }

    fun colorFromNameAccent(name: String): Int {
      // Hue is taken from the first two bytes of the name's MD5 digest
      val bgMd5 = MessageDigest.getInstance("MD5").digest(name.toByteArray())
      val md5Value = bgMd5[0].toUByte().toInt() * 256 + bgMd5[1].toUByte().toInt()
      val hue = md5Value.toFloat() / 65535 * 360

      val hsv = FloatArray(3)
      if (AppCompatDelegate.getDefaultNightMode() == -1) {
        androidx.core.graphics.ColorUtils.colorToHSL(Color.parseColor("#6087CD"), hsv)
      } else {
        androidx.core.graphics.ColorUtils.colorToHSL(Color.parseColor("#6087CD"), hsv)
      }
      hsv[0] = hue
      return androidx.core.graphics.ColorUtils.HSLToColor(hsv)
    }
  }
}
