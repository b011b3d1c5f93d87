package com.ll100.common.layout

/**
 * Finds the layout named by @ActivityLayout on the target's class or the nearest superclass that
 * has one; null when none does.
 */
object LayoutFinder {
    fun layoutOf(target: Any): Int? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            type.getAnnotation(ActivityLayout::class.java)?.let { return it.value }
            type = type.superclass
        }
        return null
    }
}
