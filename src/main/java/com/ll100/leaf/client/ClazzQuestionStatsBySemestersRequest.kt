/*
 * Lists question statistics grouped by semester for one class by GET. The Clazz's id fills the
 * {clazz} path placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.QuestionStatBySemester
import com.ll100.leaf.model.Clazz

class ClazzQuestionStatsBySemestersRequest: ListRequestBase<QuestionStatBySemester>(), ApiRequest {

    fun setClazz(clazz: Clazz) {
        interpolations["clazz"] = clazz.id
    }

    fun prepare() {
        endpoint = "/v3/teachers/clazzes/{clazz}/question_stats_by_semesters"
        method = "GET"
    }
}
