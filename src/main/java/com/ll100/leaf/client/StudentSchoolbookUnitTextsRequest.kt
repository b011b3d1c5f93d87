package com.ll100.leaf.client

import com.ll100.leaf.model.UnitText
import com.ll100.leaf.model.UnitModule

/**
 * Lists the unit texts of one schoolbook, decoded as a list of UnitText.
 */
class StudentSchoolbookUnitTextsRequest : ListRequestBase<UnitText>(), ApiRequest {
    fun setUnitModules(unitModules: MutableList<UnitModule>) {
        // Calls `putBodyLong` once per module, in list order. An empty list adds nothing.
        for (module in unitModules) {
            putBodyLong("unit_module_id", module.id)
        }
    }

    fun setSchoolbook(schoolbook: Long) {
        // Fills the `{schoolbook}` placeholder.
        interpolations["schoolbook"] = schoolbook
    }

    fun configureRequest() {
        endpoint = "/v3/students/schoolbooks/{schoolbook}/unit_texts"
        method = "GET"
    }
}
