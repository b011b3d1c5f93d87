/*
 * Base for all models: a Long id, serializable, with equality and hashing keyed on
 * getPrimaryValue.
 */
package com.ll100.leaf.model

import java.io.Serializable

open class BaseModel : Serializable, Mappable {


  open fun getPrimaryValue() : Any? {
    return id
  }

  var id: Long = 0

  override fun equals(other: Any?): Boolean {
    // With the default id of 0, two unsaved models compare equal.
    if (other is BaseModel && getPrimaryValue() != null) {
      return other.getPrimaryValue() == getPrimaryValue()
    }
    return super.equals(other)
  }

  override fun hashCode(): Int {
    return getPrimaryValue()?.hashCode() ?: super.hashCode()
  }

}
