// Stand-in for EasyPhotos (not served by any registry here): only the members this app calls, written from its callers.
package com.huantansheng.easyphotos.engine

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView

/** How the album loads pictures; the app supplies a Glide-based one. */
interface ImageEngine {
    fun loadPhoto(context: Context, uri: Uri, imageView: ImageView)

    @Throws(Exception::class)
    fun getCacheBitmap(context: Context, uri: Uri, width: Int, height: Int): Bitmap?

    fun loadGif(context: Context, gifUri: Uri, imageView: ImageView)

    fun loadGifAsBitmap(context: Context, gifUri: Uri, imageView: ImageView)
}
