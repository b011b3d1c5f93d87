/*
 * Builds a GET for test paper info, looked up by a string token placed in the path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.TestPaperInfo

class TestPaperInfoFetch : JsonRequest<TestPaperInfo>(), ApiRequest {
    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun configureGet() {
        endpoint = "/v3/students/test_paper_infos/{token}"
        method = "GET"
    }
}
