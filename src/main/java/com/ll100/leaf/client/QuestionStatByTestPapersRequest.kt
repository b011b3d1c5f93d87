/*
 * Fetches a class's question statistics grouped by test paper by GET. Schoolbook, textbook,
 * subject and semester are query filters, and the class id goes in the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.TestPaperStat

class QuestionStatByTestPapersRequest: ListRequestBase<TestPaperStat>(), ApiRequest {

    fun setSchoolbookId(v: Long) {
        putQueryLong("schoolbook_id", v)
    }

    fun setSemesterId(v: Long?) {
        // Without a semester, semester_id is still sent, empty.
        v?.let { putQueryString("semester_id", it.toString()) } ?: putQueryString("semester_id", "")
    }

    fun setSubjectId(v: Long) {
        putQueryLong("subject_id", v)
    }

    fun setTextbookId(v: Long) {
        putQueryLong("textbook_id", v)
    }

    fun setClazz(clazz: Clazz) {
        interpolations["clazz"] = clazz.id
    }

    fun prepare() {
        endpoint = "/v3/teachers/clazzes/{clazz}/question_stat_records/by_test_papers"
        method = "GET"
    }
}
