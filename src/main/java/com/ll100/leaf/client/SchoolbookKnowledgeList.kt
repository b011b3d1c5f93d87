/*
 * Lists the knowledge points of one schoolbook for a teacher, with the schoolbook id filling the
 * path placeholder.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.KnowledgePoint

class SchoolbookKnowledgeList: ListRequestBase<KnowledgePoint>(), ApiRequest {

    fun setSchoolbookId(schoolbookId: Long) {
        interpolations["schoolbook_id"] = schoolbookId
    }

    fun fetch() {
        endpoint = "/v3/teachers/schoolbooks/{schoolbook_id}/knowledges"
        method = "GET"
    }
}
