package com.ll100.leaf.utils

/**
 * An enum that reads its own JSON strings. GsonEnumTypeAdapter asks any constant; null means the
 * string is not one of its values.
 */
interface JsonEnum<T> {
  fun deserialize(jsonEnum: String): T?
}
