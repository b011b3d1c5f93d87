// Stand-in for the stkouyu speech-evaluation engine (not served by any registry here): only the members this app calls, written from its callers.
package com.stkouyu.setting

/**
 * One evaluation request. coreType: "word.eval", "sent.eval", "para.eval" (English),
 * "para.eval.cn" (Chinese), "choice.rec" and "open.eval" (refText holds "|"-separated
 * alternatives), "asr.rec" (no reference). recordFilePath: where startRecord saves the audio
 * (null: a new file in the cache directory).
 */
class RecordSetting(val coreType: String, refText: String?) {
    val refText: String = refText ?: ""
    var recordFilePath: String? = null
}
