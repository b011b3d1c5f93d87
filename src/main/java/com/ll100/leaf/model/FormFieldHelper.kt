package com.ll100.leaf.model

import java.io.Serializable

/**
 * The body of a 422: {"errors": {"field": ["message", ...]}}.
 */
class FormFieldHelper : Mappable, Serializable {
  var errors: MutableMap<String, List<String>> = LinkedHashMap()

  // Full messages of errors added on the device, by field; errors keeps their short codes.
  private val messages: MutableMap<String, MutableList<String>> = LinkedHashMap()

  fun firstErrorMessage(): String = fullMessage(errors.keys.toList()).firstOrNull() ?: ""

  fun clear() {
    errors.clear()
    messages.clear()
  }

  fun add(field: String, code: String, message: String) {
    errors[field] = (errors[field] ?: emptyList()) + code
    messages.getOrPut(field) { ArrayList() }.add(message)
  }

  fun isNotEmpty(): Boolean = errors.values.any { it.isNotEmpty() }

  fun hasError(field: String): Boolean = !errors[field].isNullOrEmpty()

  /**
   * The messages of the given fields, in that order; a server error has only its text.
   */
  fun fullMessage(fields: List<String>): List<String> = fields.flatMap { messages[it] ?: errors[it] ?: emptyList() }
}
