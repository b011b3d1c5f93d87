/*
 * Converts java.util.Date to and from ISO 8601 text using Joda-Time.
 */
package com.ll100.leaf.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat
import java.lang.reflect.Type
import java.util.Date

/**
 * Dates as ISO 8601 text, e.g. "2019-09-01T08:00:00.000+08:00" or "2019-09-01"; a blank string
 * reads as null.
 */
class ISO8601JsonAdapter : JsonSerializer<Date>, JsonDeserializer<Date> {
  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date? {
    val text = json.asString
    // Joda parses the text; when the text has an offset, the resulting Date is that instant.
    return if (text.isBlank()) null else DateTime(text).toDate()
  }

  override fun serialize(src: Date, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
    // Output always has milliseconds and is printed in the default time zone's offset.
    return JsonPrimitive(ISODateTimeFormat.dateTime().print(src.time))
  }
}
