package com.ll100.leaf.vendor.speech

import android.content.Context
import java.io.File

/**
 * Releases the engine and deletes the recordings it left in the cache directory.
 */
class EngineCleaner(private val context: Context) {

  fun clean() {
    StkouyuEngine(context).release()
    context.cacheDir.listFiles { _, name -> name.startsWith("skegn") }?.forEach(File::delete)
  }
}
