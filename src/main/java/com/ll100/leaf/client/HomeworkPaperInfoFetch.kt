/*
 * Builds a GET listing student homework papers for one homework, whose id is stored under the key
 * matching the endpoint's {homework} placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentHomeworkPaper

class HomeworkPaperInfoFetch : ListRequestBase<StudentHomeworkPaper>(), ApiRequest {
    fun setHomework(homework: Long) {
        interpolations["homework"] = homework
    }

    fun configureGet() {
        endpoint = "/v3/teachers/homeworks/{homework}/homework_paper_infos"
        method = "GET"
    }
}
