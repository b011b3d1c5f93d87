/*
 * Maps the JSON strings "clazz" and "school" to their constants; any other string deserializes to
 * null.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.JsonEnum

enum class ClazzOrSchool : JsonEnum<ClazzOrSchool> {
    clazz,
    school;

    override fun deserialize(jsonEnum: String): ClazzOrSchool? = when (jsonEnum) {
        "clazz" -> clazz
        "school" -> school
        else -> null
    }
}
