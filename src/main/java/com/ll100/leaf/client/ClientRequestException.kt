/*
 * Base client failure with a user-facing message; the headers argument is not stored. Among these
 * classes only ClientRequestInvalidException assigns errors, and reading it before assignment
 * throws.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.FormFieldHelper

open class ClientRequestException : LeafException {

  lateinit var errors: FormFieldHelper

  constructor(detailMessage: String) : super(detailMessage) {}

  constructor(detailMessage: String, headers: HashMap<String, String>) : super(detailMessage) {}

  fun validateHeaders(headers: HashMap<String, String>) {

  }
}
