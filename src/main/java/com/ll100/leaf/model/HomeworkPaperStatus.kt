/*
 * Tracks completion of one homework paper; finished stays null until assigned.
 */
package com.ll100.leaf.model

class HomeworkPaperStatus : BaseModel() {
	var homeworkPaperId: Long = 0
	var finished: Boolean? = null
}
