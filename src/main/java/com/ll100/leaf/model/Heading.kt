package com.ll100.leaf.model

import java.io.Serializable

/**
 * What a list of error-bag records is headed by; headingType() names the kind for the server.
 */
interface Heading : Serializable {
    val id: Long
    val title: String

    fun headingType(): String
}
