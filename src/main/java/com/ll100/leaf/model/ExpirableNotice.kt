/*
 * Notice with content and an expiry time; isExpired compares expiredAt with the current time on
 * each read.
 */
package com.ll100.leaf.model

import org.joda.time.DateTime
import java.util.Date

class ExpirableNotice : Notice() {
    lateinit var content: String
    lateinit var expiredAt: Date

    val isExpired: Boolean
        get() = DateTime(expiredAt).isBeforeNow
}
