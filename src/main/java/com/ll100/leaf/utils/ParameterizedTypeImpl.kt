/*
 * Builds a ParameterizedType from a raw type and its type arguments, reporting no owner type, so
 * generic types can be described at runtime.
 */
package com.ll100.leaf.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ParameterizedTypeImpl(rawType: Type, vararg actualTypeArguments: Type) : ParameterizedType {
  private val rawType: Type = rawType
  private val actualTypeArguments: Array<Type>

  override fun getOwnerType(): Type? {
    return null
  }

  override fun getRawType(): Type {
    return rawType
  }

  override fun getActualTypeArguments(): Array<Type> {
    return actualTypeArguments
  }

  init {
    // The vararg arrives as Array<out Type>, and the cast changes only its static type to match
    // getActualTypeArguments.
    @Suppress("UNCHECKED_CAST")
    this.actualTypeArguments = actualTypeArguments as Array<Type>
  }
}
