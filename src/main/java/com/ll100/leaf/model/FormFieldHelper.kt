package com.ll100.leaf.model

import java.io.Serializable

/**
 * The body of a 422: {"errors": {"field": ["message", ...]}}.
 */
class FormFieldHelper : Mappable, Serializable {
  var errors: MutableMap<String, List<String>> = LinkedHashMap()

  fun firstErrorMessage(): String = errors.values.flatten().firstOrNull() ?: ""
}
