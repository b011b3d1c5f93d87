package com.ll100.leaf.model

import java.io.Serializable

/**
 * One audio clip of a question's footer: its place in the list, where playback starts and how
 * long it lasts (seconds, null when unknown), its URL, and whether it is the question's own audio
 * (false for a student's recorded answer).
 */
class MediaItem2(
    val index: Int,
    val start: Double,
    val duration: Double?,
    val url: String,
    val flag: Boolean = true
) : Serializable
