/*
 * Lists a schoolbook's unit texts as UnitText entries from the teacher path. setSchoolbook
 * supplies the {schoolbook} id.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.UnitText

class TeacherSchoolbookUnitTextsRequest : ListRequestBase<UnitText>(), ApiRequest {
    fun setSchoolbook(schoolbook: Long) {
        interpolations["schoolbook"] = schoolbook
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/schoolbooks/{schoolbook}/unit_texts"
        method = "GET"
    }
}
