/*
 * POSTs a new test paper, but every field, including the title and the question ids, goes in the
 * query string rather than the body.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TestPaper

class TestPaperCreate : JsonRequest<TestPaper>(), ApiRequest {

    fun setTitle(title: String) {
        putQueryString("test_paper[name]", title)
    }

    /**
     * Adds one query entry per id under test_paper[question_ids][], so [3, 5] makes two calls.
     */
    fun setQuestionIds(questionIds: List<Long>) {
        for (questionId in questionIds) {
            putQueryLong("test_paper[question_ids][]", questionId)
        }
    }

    /**
     * Null school or errorbag unit ids add no parameter at all.
     */
    fun setSchoolId(schoolId: Long?) {
        if (schoolId == null) {
            return
        }
        putQueryLong("test_paper[school_id]", schoolId)
    }

    fun setSchoolbookId(schoolbookId: Long) {
        // schoolbook_id is the only key here outside the test_paper[...] group.
        putQueryLong("schoolbook_id", schoolbookId)
    }

    fun setShared(shared: Boolean) {
        putQueryBoolean("test_paper[shared]", shared)
    }

    fun setErrorbagUnitId(errorbagUnitId: Long?) {
        if (errorbagUnitId == null) {
            return
        }
        putQueryLong("test_paper[errorbag_unit_id]", errorbagUnitId)
    }

    fun submit() {
        endpoint = "/v3/teachers/storehouse/test_papers"
        method = "POST"
    }
}
