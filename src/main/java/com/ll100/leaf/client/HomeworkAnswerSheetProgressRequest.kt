/*
 * Sends a PATCH that saves the progress text of one answer sheet and decodes the reply as a
 * StudentHomework. The homework and answer sheet ids fill the {homework} and {answer_sheet} path
 * placeholders, while the progress text and token go into the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomework

class HomeworkAnswerSheetProgressRequest : JsonRequest<StudentHomework>(), ApiRequest {
    fun setProgressDataText(progressText: String) {
        putBodyString("progress_data_text", progressText)
    }

    fun setToken(token: String) {
        putBodyString("token", token)
    }

    fun setAnswerSheet(answerSheet: Long) {
        interpolations["answer_sheet"] = answerSheet
    }

    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }

    fun configureRequest() {
        endpoint = "/v3/students/homeworks/{homework}/answer_sheets/{answer_sheet}/progress"
        method = "PATCH"
    }
}
