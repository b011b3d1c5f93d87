/*
 * GETs one schoolbook under a subject and decodes it as Schoolbook; both the subject and
 * schoolbook ids are needed for the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Schoolbook

class SchoolbookShow : JsonRequest<Schoolbook>(), ApiRequest {

    fun setSchoolbook(schoolbook: Long) {
        interpolations["schoolbook"] = schoolbook
    }

    fun setSubject(subject: Long) {
        interpolations["subject"] = subject
    }

    fun fetch() {
        endpoint = "/v3/students/subjects/{subject}/schoolbooks/{schoolbook}"
        method = "GET"
    }
}
