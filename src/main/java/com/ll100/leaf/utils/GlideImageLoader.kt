/*
 * Implements the EasyPhotos ImageEngine with Glide. Photos and GIFs load into views with a
 * cross-fade, a GIF can also be shown as a still bitmap, and getCacheBitmap fetches a bitmap
 * decoded to the requested size.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.huantansheng.easyphotos.engine.ImageEngine

class GlideImageLoader : ImageEngine {
  override fun loadPhoto(context: Context, uri: Uri, imageView: ImageView) {
    val requestBuilder = Glide.with(context)
      .load(uri)

    requestBuilder.transition(DrawableTransitionOptions.withCrossFade())
    requestBuilder.into(imageView)
  }

  @Throws(Exception::class)
  override fun getCacheBitmap(context: Context, uri: Uri, width: Int, height: Int): Bitmap {
    // get() blocks the caller until the bitmap is decoded and rethrows load failures, which is why
    // the method declares Exception.
    return Glide.with(context)
      .asBitmap()
      .load(uri)
      .submit(width, height)
      .get()
  }

  override fun loadGif(context: Context, gifUri: Uri, imageView: ImageView) {
    val requestBuilder = Glide.with(context).asGif()
    requestBuilder.load(gifUri)
    requestBuilder.transition(DrawableTransitionOptions.withCrossFade())
    requestBuilder.into(imageView)
  }

  override fun loadGifAsBitmap(context: Context, gifUri: Uri, imageView: ImageView) {
    // asBitmap decodes a single frame, so the GIF appears as a still image.
    val requestBuilder = Glide.with(context).asBitmap()
    requestBuilder.load(gifUri)
    requestBuilder.into(imageView)
  }
}
