package com.ll100.leaf.client

import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.TestPaper

/**
 * Updates the shared flag of a test paper in the teacher's storehouse.
 */
class TestPaperUpdate : JsonRequest<TestPaper>(), ApiRequest {
    /**
     * The flag is sent in the query string, not the body.
     */
    fun setShared(shared: Boolean) {
        putQueryBoolean("test_paper[shared]", shared)
    }
    /**
     * Only the courseware id is used, and it fills {test_paper_id} in the endpoint.
     */
    fun setCourseware(courseware: Courseware2) {
        interpolations["test_paper_id"] = courseware.id
    }

    fun configurePatch() {
        endpoint = "/v3/teachers/storehouse/test_papers/{test_paper_id}"
        method = "PATCH"
    }
}
