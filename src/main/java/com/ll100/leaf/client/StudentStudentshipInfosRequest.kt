/*
 * Lists the current student's studentship infos as StudentshipInfo entries with a GET that takes
 * no parameters.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.StudentshipInfo

class StudentStudentshipInfosRequest : ListRequestBase<StudentshipInfo>(), ApiRequest {
    fun configureRequest() {
        endpoint = "/v3/students/my/studentship_infos"
        method = "GET"
    }
}
