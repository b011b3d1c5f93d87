package com.ll100.leaf.vendor.speech

import io.reactivex.Observable

/**
 * Helpers for what the engine records.
 */
object SkEgnResult {

  /**
   * Encodes a raw 16 kHz mono PCM recording as M4A at targetPath; emits "OK" when done.
   */
  @JvmStatic
  fun pcmToM4a(pcmPath: String, targetPath: String): Observable<String> {
    return PcmRecording.convert(pcmPath, targetPath)
  }
}
