/*
 * Loads remote images for a TextView without blocking the caller. loadImage returns an empty
 * DelegatingDrawable at once and starts an ImageLoadTask. On a background thread the task fetches
 * a bitmap through Glide at the getter's width and height. Back on the main thread it sets that
 * bitmap, tinted if asked, into the same drawable and redraws the TextView.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.widget.TextView

import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.Glide
import com.ll100.leaf.utils.GlideUrlHelper

class HtmlImageGetter(
  private val textView: TextView,
  private val environment: RenderEnv,
  val width: Int,
  val height: Int
) {
  /**
   * The returned drawable stays empty until the task finishes. Callers must keep this same
   * instance, because the bitmap is set into it later rather than returned.
   */
  fun loadImage(url: String, tintColor: Int, tint: String?): Drawable {
    val drawable = DelegatingDrawable()
    ImageLoadTask(environment.context, url, drawable, tintColor, tint).execute(textView)
    return drawable
  }

  inner class ImageLoadTask(
    private val context: Context,
    private val source: String,
    private val urlDrawable: DelegatingDrawable,
    private val tintColor: Int,
    private val tint: String?
  ) : AsyncTask<TextView, Void, Bitmap?>() {
    private var textView: TextView? = null

    override fun doInBackground(vararg params: TextView): Bitmap? {
      this.textView = params[0]
      return try {
        val glideUrl = GlideUrlHelper.buildGlideUrl(source)
        val requestBuilder = Glide.with(context).asBitmap()
        requestBuilder.load(glideUrl)
        // get() blocks the worker thread until Glide delivers a width x height bitmap; any
        // exception yields null instead of propagating.
        requestBuilder.submit(width, height).get()
      } catch (e: Exception) {
        null
      }
    }

    override fun onPostExecute(result: Bitmap?) {
      val resourceBitmap = BitmapDrawable(context.resources, result)
      resourceBitmap.setBounds(0, 0, width, height)
      urlDrawable.setBounds(0, 0, width, height)
      urlDrawable.setDrawable(tintDrawable(resourceBitmap, tintColor))
      urlDrawable.invalidateSelf()
      textView!!.invalidate()
    }

    fun tintDrawable(drawable: Drawable, color: Int): Drawable {
      val wrappedDrawable = DrawableCompat.wrap(drawable)
      // The tint string only switches tinting on; the colour applied is always the color argument.
      if (tint != null) {
        DrawableCompat.setTint(wrappedDrawable, color)
      }
      return wrappedDrawable
    }
  }
}
