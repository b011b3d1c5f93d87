/*
 * Builds a POST that generates a strengthening quiz from a student's error bag for one subject. It
 * is narrowed by question categories, coursewares, units, semester and an optional heading, and
 * every filter travels as a query parameter.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Exam
import com.ll100.leaf.model.Heading

class StrengthenQuizzesRequest2: JsonRequest<Exam>(), ApiRequest {
  fun setCategoryIds(categoryIds: List<Long>) {
    // Each id is converted to text and repeated under the same array key; an empty list adds
    // nothing.
    for (id in categoryIds) {
      putQueryString("question_category_ids[]", id.toString())
    }
  }
  fun setCoursewareIds(coursewareIds: List<Long>) {
    for (id in coursewareIds) {
      putQueryString("courseware_ids[]", id.toString())
    }
  }
  fun setHeading(heading: Heading?) {
    // Id and heading type are sent together, or neither when the heading is null.
    heading?.let {
      putQueryString("heading_id", it.id.toString())
      putQueryString("heading_type", it.headingType())
    }
  }
  fun setSemesterId(semesterId: Long?) {
    putQueryString("semester_id", semesterId?.toString() ?: "")
  }
  fun setUnitIds(unitIds: List<Long>) {
    for (id in unitIds) {
      putQueryString("unit_ids[]", id.toString())
    }
  }
  fun setSubjectId(subjectId: Long) {
    interpolations["subject"] = subjectId
  }
  fun initRequest() {
    endpoint = "/v3/students/errorbag/{subject}/strengthen_quizzes"
    method = "POST"
  }
}
