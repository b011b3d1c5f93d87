/*
 * Fetches homework statistics grouped by courseware family for one studentship and subject,
 * decoded as a CoursewareStat.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.CoursewareStat

class TeacherHomeworksStatByFamilyRequest : JsonRequest<CoursewareStat>(), ApiRequest {
    fun setFinishedDaysIn(land: Int) {
        // The day count land is sent as the finished_days_in query parameter.
        putQueryInteger("finished_days_in", land)
    }

    fun setStudentship(studentship: ClassEnrollment) {
        // Only the ClassEnrollment id reaches the {studentship} placeholder.
        interpolations["studentship"] = studentship.id
    }

    fun setSubject(subject: Long) {
        interpolations["subject"] = subject
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/studentships/{studentship}/subjects/{subject}/homeworks_stat_by_courseware_family"
        method = "GET"
    }
}
