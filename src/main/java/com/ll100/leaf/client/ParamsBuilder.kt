/*
 * Each put method turns a typed value into a text ParamEntry, and UploadEntry items go into the
 * same list, so the list order matches the call order.
 */
package com.ll100.leaf.client

import org.joda.time.DateTime
import java.math.BigDecimal
import java.util.LinkedList

/**
 * Collects form parameters in insertion order. Adding any UploadEntry sets hasUploads to true.
 */
class ParamsBuilder {
  var hasUploads: Boolean = false
    private set
  private val entries = LinkedList<Any>()

  /**
   * Returns the internal list itself, so changes made by a caller alter this builder's contents.
   */
  fun getEntries(): LinkedList<Any> {
    return entries
  }

  fun addItem(item: UploadEntry) {
    hasUploads = true
    entries.add(item)
  }

  /**
   * Encodes true as "1" and false as "0"; a null value throws NullPointerException at !!.
   */
  fun putBoolean(name: String, value: Boolean?) {
    if (value!!) {
      entries.add(ParamEntry(name, "1"))
    } else {
      entries.add(ParamEntry(name, "0"))
    }
  }

  /**
   * A non-null value takes precedence over text: putDouble("x", 1.5, "n/a") adds "1.5", while
   * putDouble("x", null, "n/a") adds "n/a". When both are null, nothing is added. The Integer,
   * Long, String and BigDecimal variants follow the same rule.
   */
  fun putDouble(name: String, value: Double?, text: String? = null) {
    if (value != null) {
      entries.add(ParamEntry(name, value.toString()))
    } else if (text != null) {
      entries.add(ParamEntry(name, text.toString()))
    }
  }

  fun putInteger(name: String, value: Int?, text: String? = null) {
    if (value != null) {
      entries.add(ParamEntry(name, value.toString()))
    } else if (text != null) {
      entries.add(ParamEntry(name, text.toString()))
    }
  }

  fun putLong(name: String, value: Long?, text: String? = null) {
    if (value != null) {
      entries.add(ParamEntry(name, value.toString()))
    } else if (text != null) {
      entries.add(ParamEntry(name, text.toString()))
    }
  }

  fun putString(name: String, value: String?, text: String? = null) {
    if (value != null) {
      entries.add(ParamEntry(name, value))
    } else if (text != null) {
      entries.add(ParamEntry(name, text))
    }
  }

  fun putBigDecimal(name: String, value: BigDecimal?, text: String? = null) {
    if (value != null) {
      entries.add(ParamEntry(name, value.toString()))
    } else if (text != null) {
      entries.add(ParamEntry(name, text.toString()))
    }
  }

  /**
   * Uses Joda DateTime's default ISO 8601 string form; a null time adds nothing.
   */
  fun putDateTime(name: String, time: DateTime?) {
    if (time != null) {
      entries.add(ParamEntry(name, time.toString()))
    }
  }
}
