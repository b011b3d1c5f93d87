/*
 * POSTs the student's password to create an account deactivation form; the reply parses as
 * BaseModel.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.BaseModel

class StudentDeactivateFormRequest : JsonRequest<BaseModel>(), ApiRequest {
  fun setPassword(password: String) {
    putBodyString("password", password)
  }

  fun create() {
    endpoint = "/v3/account/student_deactive_forms"
    method = "POST"
  }
}
