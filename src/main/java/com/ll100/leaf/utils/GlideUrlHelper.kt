/*
 * Wraps a URL in a GlideUrl that sends a fixed Referer header with each image request for it.
 */
package com.ll100.leaf.utils

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders

class GlideUrlHelper {
  companion object {
    fun buildGlideUrl(url: String): GlideUrl {
      val headers = LazyHeaders.Builder()
          .addHeader("Referer", "https://app.example")
          .build()
      return GlideUrl(url, headers)
    }
  }
}
