/*
 * Asks by POST for a redo quiz built from a student's error bag in one subject, and returns it as
 * an Exam. Category, courseware and unit ids go as repeated [] body keys, and the subject goes in
 * the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.Heading

class RedoErrorbagQuizzesRequest: JsonRequest<Exam>(), ApiRequest {

    fun setQuestionCategoryIds(categoryIds: List<Long>) {
        for (categoryId in categoryIds) {
            putBodyString("question_category_ids[]", categoryId.toString())
        }
    }

    fun setCoursewareIds(coursewareIds: List<Long>) {
        for (coursewareId in coursewareIds) {
            putBodyString("courseware_ids[]", coursewareId.toString())
        }
    }

    fun setHeading(v: Heading?) {
        if (v != null) {
            // A heading is sent as an id and type pair; a null heading sends neither field.
            putBodyString("heading_id", v.id.toString())
            putBodyString("heading_type", v.headingType())
        }
    }

    fun setSemesterId(v: Long?) {
        v?.let { putBodyString("semester_id", it.toString()) } ?: putBodyString("semester_id", "")
    }

    fun setUnitIds(unitIds: List<Long>) {
        for (unitId in unitIds) {
            putBodyString("unit_ids[]", unitId.toString())
        }
    }

    fun setSubject(v: Long) {
        interpolations["subject"] = v
    }

    fun prepare() {
        endpoint = "/v3/students/errorbag/{subject}/redo_quizzes"
        method = "POST"
    }
}
