/*
 * Model pairing a knowledge id with a count, both defaulting to zero.
 */
package com.ll100.leaf.model

class KnowledgeCount : BaseModel() {
    var knowledgeId: Long = 0
    var count: Int = 0
}
