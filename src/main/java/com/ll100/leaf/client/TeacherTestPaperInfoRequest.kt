/*
 * Fetches one TestPaperInfo by a string token that fills the {token} placeholder in the GET path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TestPaperInfo

class TeacherTestPaperInfoRequest : JsonRequest<TestPaperInfo>(), ApiRequest {
    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/test_paper_infos/{token}"
        method = "GET"
    }
}
