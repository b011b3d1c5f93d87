/*
 * Holds a semester's title and begin and end dates, all lateinit.
 */
package com.ll100.leaf.model

import java.util.Date

class Semester : BaseModel() {
    lateinit var beginAt: Date
    lateinit var endAt: Date
    lateinit var title: String
}
