/*
 * Caches typefaces loaded from assets by path, so later calls for a path return the stored
 * Typeface.
 */
package com.ll100.leaf.utils

import android.content.Context
import android.graphics.Typeface
import java.util.Hashtable

object TypefaceCache {
  private val typefaceCache = Hashtable<String, Typeface>()

  fun loadTypeface(path: String, context: Context): Typeface {
    var typeface = typefaceCache[path]
    // The context is used only on a miss, when the font is first created.
    if (typeface == null) {
      typeface = Typeface.createFromAsset(context.assets, path)
      typefaceCache[path] = typeface
    }
    return typeface
  }
}
