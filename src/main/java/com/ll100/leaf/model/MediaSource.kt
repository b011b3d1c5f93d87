/*
 * Holds a suite's media source as formatted nodes and optional HTML.
 */
package com.ll100.leaf.model

class MediaSource : BaseModel() {
    var formattedMediaSource: List<ContentNode2> = ArrayList()
    var mediaSourceHtml: String? = null
    var suiteId: Long = 0
}
