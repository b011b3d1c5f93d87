/*
 * Links a textbook to a courseware, with a count and the courseware's name.
 */
package com.ll100.leaf.model

class TextbookCourseware() : BaseModel() {
	var textbookId: Long = 0
	var coursewareId: Long = 0
	var count: Int = 0
	lateinit var coursewareName: String
}
