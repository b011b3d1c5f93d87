package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import com.ll100.leaf.client.RepeatTextRequest
import io.reactivex.Observable

/**
 * A student's 课本跟读 (repeat-after) homework record, as the teacher listens to it: the same
 * screen as SpeechTextActivity, loading the text with RepeatTextRequest.
 */
class RepeatTextActivity : SpeechTextActivity() {

    override fun requestSpeakableJson(): Observable<String> {
        val request = RepeatTextRequest()
        request.initRequest()
        request.setToken(homework.coursewareToken)
        return executeRequest(request).map {
            speakableText = it
            "OK"
        }
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        sectionTitle.text = "课本跟读"
    }
}
