/*
 * Fetches an Interpretation for one test paper info, with setToken filling the {token} placeholder
 * of the interpretation path.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Interpretation

class TeacherTestPaperInterpretationRequest : JsonRequest<Interpretation>(), ApiRequest {
    fun setToken(token: String) {
        interpolations["token"] = token
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/test_paper_infos/{token}/interpretation"
        method = "GET"
    }
}
