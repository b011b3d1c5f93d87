/*
 * Named label model; reading createdAt before it is set throws.
 */
package com.ll100.leaf.model

import java.util.Date

class Label : BaseModel() {
    var name: String? = null
    lateinit var createdAt: Date
}
