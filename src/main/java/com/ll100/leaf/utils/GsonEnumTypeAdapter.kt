package com.ll100.leaf.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Reads an enum from its JSON string: an alias first, then the enum's own deserialize() when it is
 * a JsonEnum, else the constant of that name. Any other string gives defaultValue. Writes the name.
 */
class GsonEnumTypeAdapter<T : Enum<T>>(
  private val defaultValue: T? = null,
  private val aliases: Map<String, T> = emptyMap()
) : JsonSerializer<T>, JsonDeserializer<T> {

  @Suppress("UNCHECKED_CAST")
  override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T? {
    val value = json.asString
    aliases[value]?.let { return it }
    val constants = (typeOfT as Class<T>).enumConstants
    val first = constants.firstOrNull()
    val found = if (first is JsonEnum<*>) first.deserialize(value) as T? else constants.find { it.name == value }
    return found ?: defaultValue
  }

  override fun serialize(src: T, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
    return JsonPrimitive(src.name)
  }
}
