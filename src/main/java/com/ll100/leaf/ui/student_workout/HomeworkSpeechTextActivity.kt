package com.ll100.leaf.ui.student_workout

import com.ll100.leaf.client.StudentSpeechTextRequest
import com.ll100.leaf.model.FormattedText
import io.reactivex.Observable

/**
 * A read-aloud (朗读) homework: like the repeat-after one, with the speech text.
 */
class HomeworkSpeechTextActivity : HomeworkRepeatTextActivity() {

    override val typeName = "课本朗读"

    override fun requestText(): Observable<out FormattedText> {
        val request = StudentSpeechTextRequest()
        request.configureRequest()
        request.setToken(homework.coursewareToken)
        return executeRequest(request)
    }
}
