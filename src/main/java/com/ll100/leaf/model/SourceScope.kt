/*
 * Maps the JSON strings "server" and "any" to their constants; other strings deserialize to null.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.JsonEnum

enum class SourceScope : JsonEnum<SourceScope> {
    server,
    any;

    override fun deserialize(jsonEnum: String): SourceScope? = when (jsonEnum) {
        "server" -> server
        "any" -> any
        else -> null
    }
}
