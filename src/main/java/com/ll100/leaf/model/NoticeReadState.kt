/*
 * Pairs a notice with whether it was read, defaulting to false.
 */
package com.ll100.leaf.model

class NoticeReadState : BaseModel() {
    var readed: Boolean = false
    lateinit var noticeHead: Notice
}
