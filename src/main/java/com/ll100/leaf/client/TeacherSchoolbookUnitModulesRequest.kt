/*
 * Lists the unit modules of one schoolbook as UnitModule entries, with setSchoolbook filling the
 * {schoolbook} path id.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.UnitModule

class TeacherSchoolbookUnitModulesRequest : ListRequestBase<UnitModule>(), ApiRequest {
    fun setSchoolbook(schoolbook: Long) {
        interpolations["schoolbook"] = schoolbook
    }

    fun configureRequest() {
        endpoint = "/v3/teachers/schoolbooks/{schoolbook}/unit_modules"
        method = "GET"
    }
}
