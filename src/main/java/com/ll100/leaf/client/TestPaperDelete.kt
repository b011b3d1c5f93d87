/*
 * DELETEs a test paper by the id of a Courseware2 and returns the raw response text.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import okhttp3.Response

class TestPaperDelete: JsonRequest<String>(), ApiRequest {

    fun setTestPaperId(courseware: Courseware2) {
        interpolations["test_paper_id"] = courseware.id
    }
    fun submit() {
        endpoint = "/v3/teachers/storehouse/test_papers/{test_paper_id}"
        method = "DELETE"
    }

    /**
     * Returns the body as readBody gives it, with no JSON decoding, to match the String result
     * type.
     */
    override fun parseBody(response: Response): String {
        return readBody(response)
    }
}
