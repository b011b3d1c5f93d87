/*
 * Textbook metadata: name, description, cover URL, lookupBy value, optional teacher and student
 * groupings, tags, and an optional prompt revision with prompt text.
 */
package com.ll100.leaf.model

import java.util.ArrayList

class Textbook : BaseModel() {
    lateinit var name: String
    lateinit var description: String
    var promptRevision: String? = null
    var promptText: String? = null
    lateinit var coverUrl: String
    lateinit var lookupBy: String
    var teacherGrouping: String? = null
    var studentGrouping: String? = null
    var tagList: List<String> = ArrayList()

    /**
     * Prompting counts as enabled whenever a revision is set, even when promptText is null.
     */
    fun promptEnabled(): Boolean {
        return this.promptRevision != null
    }
}
