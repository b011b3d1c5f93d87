/*
 * Pairs a schoolbook with a count that defaults to zero.
 */
package com.ll100.leaf.model

class SchoolbookCount : BaseModel() {
    lateinit var schoolbook: Schoolbook
    var count: Int = 0
}
