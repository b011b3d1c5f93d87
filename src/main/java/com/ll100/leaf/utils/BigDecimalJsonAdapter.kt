package com.ll100.leaf.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.math.BigDecimal

/**
 * Decimals from JSON numbers or strings such as "85.50" (a blank string reads as null); written as
 * numbers.
 */
class BigDecimalJsonAdapter : JsonSerializer<BigDecimal>, JsonDeserializer<BigDecimal> {
  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): BigDecimal? {
    val text = json.asString
    return if (text.isBlank()) null else BigDecimal(text.trim())
  }

  override fun serialize(src: BigDecimal, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
    return JsonPrimitive(src)
  }
}
