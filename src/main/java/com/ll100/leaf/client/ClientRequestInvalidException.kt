/*
 * Failure for form validation errors that takes the first error message as its text and keeps all
 * the errors.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.FormFieldHelper

class ClientRequestInvalidException(errors: FormFieldHelper, headers: HashMap<String, String>) : ClientRequestException(errors.firstErrorMessage()) {
  init {
    validateHeaders(headers)
    this.errors = errors
  }
}
