package com.ll100.leaf.vendor.speech

import android.content.Context
import com.stkouyu.SkEgnManager

/**
 * The stkouyu engine of this app.
 */
class StkouyuEngine(private val context: Context) {

  /** Stops any recording and releases the engine; it must be initialised again before use. */
  fun release() {
    SkEgnManager.getInstance(context).recycle()
  }
}
