/*
 * Finds the class that a generic type argument resolves to. It walks up the superclass chain to
 * the first class whose generic superclass is parameterized, then returns argument i of that
 * superclass. For example, with class Child : Base<Foo, List<Bar>>, index 0 gives Foo and index 1
 * gives List.
 */
package com.ll100.leaf.utils

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object GenericTypeResolver {
  private fun findParameterizedSuperclass(clazz: Class<*>?): Class<*>? {
    var currentClazz = clazz

    while (currentClazz != null) {
      if (currentClazz.getGenericSuperclass() is ParameterizedType) {
        return currentClazz
      }

      currentClazz = currentClazz.superclass
    }

    return null
  }


  private fun <T> resolveTypeArgument(type: ParameterizedType, i: Int): Class<T> {
    var typeArgument = type.actualTypeArguments[i]
    if (typeArgument is ParameterizedType) {
      // A parameterized argument such as List<Bar> is reduced to its raw class, List.
      typeArgument = typeArgument.rawType
    }

    @Suppress("UNCHECKED_CAST")
    return typeArgument as Class<T>
  }

  fun <T> getSuperTypeArgument(clazz: Class<*>, i: Int): Class<T>? {
    // Returns null when no class in the chain extends a parameterized type.
    val superclass = findParameterizedSuperclass(clazz) ?: return null
    val superType = superclass.getGenericSuperclass() as ParameterizedType
    return resolveTypeArgument<T>(superType, i)
  }

  fun <T> getTypeArgumentOf(target: Any, i: Int): Class<T>? {
    val clazz = target::class.java
    return getSuperTypeArgument<T>(clazz, i)
  }
}
