/*
 * Adapts JsonCodec to StringConverter for one Type fixed at construction, which may be
 * parameterized.
 */
package com.ll100.leaf.utils

import com.google.gson.JsonSyntaxException
import com.shared.data.StringConverter
import java.lang.reflect.Type

open class GsonConverter<T : Any>(klass: Type) : StringConverter<T> {
  private val type: Type = klass

  override fun decode(s: String?): T? {
    if (s == null) {
      return null
    }

    return try {
      JsonCodec.fromJson<T>(s, type)
    } catch (e: JsonSyntaxException) {
      null
    }
  }

  override fun encode(`object`: T): String {
    return JsonCodec.toJsonWithType(`object`, type)
  }
}
