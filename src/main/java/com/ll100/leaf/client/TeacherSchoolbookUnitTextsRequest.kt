package com.ll100.leaf.client

import com.ll100.leaf.model.Unit2

/**
 * Teacher-side counterpart of StudentSchoolbookUnitTextsRequest, without the unit-module
 * parameter.
 */
class TeacherSchoolbookUnitTextsRequest : ListRequestBase<Unit2>(), ApiRequest {
    fun setSchoolbook(schoolbook: Long) {
        interpolations["schoolbook"] = schoolbook
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/schoolbooks/{schoolbook}/unit_texts"
        method = "GET"
    }
}
