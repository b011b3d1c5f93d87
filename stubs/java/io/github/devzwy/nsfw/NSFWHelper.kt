// Stand-in for the NSFW detector io.github.devzwy:nsfw (not served by any registry here): only the members this app calls, written from its callers.
package io.github.devzwy.nsfw

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File

/**
 * No model here: the score is the share of skin-toned pixels in the picture (decoded down to about
 * 128 px with BitmapFactory). Up to half the picture in skin tones scores 0; a picture entirely in
 * skin tones scores 1, linearly between. A file that does not decode as a picture has no skin
 * pixels and scores 0.
 */
object NSFWHelper {
    private const val TAG = "NSFWHelper"
    private var debugLog = false
    private var appContext: Context? = null

    fun openDebugLog() {
        debugLog = true
    }

    fun initHelper(context: Context, isOpenGPU: Boolean = true) {
        appContext = context.applicationContext ?: context
        if (debugLog) Log.d(TAG, "initHelper(isOpenGPU=$isOpenGPU)")
    }

    fun getNSFWScore(file: File): NSFWScoreBean {
        if (appContext == null) throw NSFWException("NSFWHelper.initHelper() has not been called")
        val loadStart = System.currentTimeMillis()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= 128 && bounds.outHeight / (sample * 2) >= 128) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
        val scanStart = System.currentTimeMillis()

        var skin = 0
        var total = 0
        if (bitmap != null) {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            for (p in pixels) {
                total++
                if (isSkin((p shr 16) and 0xff, (p shr 8) and 0xff, p and 0xff)) skin++
            }
            bitmap.recycle()
        }
        val share = if (total == 0) 0f else skin.toFloat() / total
        val nsfw = ((share - 0.5f) / 0.5f).coerceIn(0f, 1f)
        val end = System.currentTimeMillis()
        if (debugLog) Log.d(TAG, "${file.name}: skin share $share, nsfw $nsfw")
        return NSFWScoreBean(nsfw, 1f - nsfw, scanStart - loadStart, end - scanStart)
    }

    private fun isSkin(r: Int, g: Int, b: Int): Boolean {
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b
    }
}
