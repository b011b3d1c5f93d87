/*
 * Knowledge point tree node, where parentId links upward and knowledges holds child points and
 * starts empty.
 */
package com.ll100.leaf.model

class KnowledgePoint : BaseModel() {
	var parentId: Long = 0
	lateinit var code: String
	lateinit var name: String
	var knowledges: MutableList<KnowledgePoint> = mutableListOf()
}
