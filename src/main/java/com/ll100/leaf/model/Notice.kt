/*
 * Open base notice model; its lateinit fields throw if read before assignment, while url may stay
 * null.
 */
package com.ll100.leaf.model

import java.util.Date

open class Notice : BaseModel() {
    lateinit var category: String
    lateinit var categoryText: String
    var modal: Boolean = false
    lateinit var title: String
    lateinit var publisherName: String
    var url: String? = null
    lateinit var publishedAt: Date
}
