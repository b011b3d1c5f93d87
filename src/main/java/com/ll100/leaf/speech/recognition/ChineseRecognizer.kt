package com.ll100.leaf.speech.recognition

import android.content.Context
import com.ll100.leaf.vendor.speech.LeafSkEgnManager
import io.reactivex.Observable
import org.json.JSONObject

/**
 * Turns a Chinese recording (the file at path) into text with the speech engine's recogniser.
 */
class ChineseRecognizer(private val context: Context, private val path: String) {
    fun recognize(): Observable<String> {
        return LeafSkEgnManager(context)
            .evaluate("asr.rec.cn", "", 0, path, 0)
            .map { JSONObject(it).getJSONObject("result").optString("recognition") }
    }
}
