/*
 * Video progress for one homework paper, with played time starting at 0.0 and finished null until
 * set.
 */
package com.ll100.leaf.model

class VideoWatchProgress : BaseModel() {
	var homeworkPaperId: Long = 0
	var finished: Boolean? = null
	var playedTime: Double = 0.0
}
