/*
 * Posts a homework showcase that names the students to feature as indexed body fields.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.BaseModel
import com.ll100.leaf.model.ShareLink
import com.ll100.leaf.model.Student

class HomeworkShowcasesRequest : JsonRequest<ShareLink>(), ApiRequest {
  fun setStudents(students: List<Student>) {
    for ((i, item) in students.withIndex()) {
      val model: BaseModel = item
      // The index keeps entries apart, e.g. students with ids 7 and 9 become
      // items_attributes[0][student_id]=7 and items_attributes[1][student_id]=9.
      putBodyLong("items_attributes[$i][student_id]", model.id)
    }
  }

  fun setHomework(homework: Long) {
    this.interpolations.put("homework",  homework)
  }

  fun prepare() {

    endpoint = "/v3/teachers/homeworks/{homework}/showcases"
    method = "POST"
  }

}
