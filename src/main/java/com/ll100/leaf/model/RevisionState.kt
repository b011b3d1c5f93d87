/*
 * Two-state revision enum that can be read from JSON strings.
 */
package com.ll100.leaf.model

import com.ll100.leaf.utils.JsonEnum

enum class RevisionState : JsonEnum<RevisionState> {
    pending, revised;

    /**
     * Unknown strings yield null, so valueOf never receives an invalid name.
     */
    override fun deserialize(jsonEnum: String): RevisionState? {
        return when (jsonEnum) {
            "pending" -> RevisionState.valueOf(jsonEnum)
            "revised" -> RevisionState.valueOf(jsonEnum)
            else -> null
        }
    }
}
