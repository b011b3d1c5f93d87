package com.ll100.leaf.model

import java.io.Serializable

/**
 * The audio of one page, named by id; suite is the audio suite it plays, if any.
 */
class Playlist(val id: String) : Serializable {
    var suite: Suite? = null
    val items: MutableList<PlaylistItem> = ArrayList()

    fun mediaId(): String = id

    fun isEmpty(): Boolean = items.isEmpty()

    /**
     * The suite becomes the playlist's suite; its audio, if any, is appended.
     */
    fun add(suite: Suite) {
        this.suite = suite
        suite.mediaUrl?.let { items.add(PlaylistItem("suite-${suite.id}", it, suite.mediaDuration?.toDouble())) }
    }

    /**
     * Appends the question's opening audio, then its closing audio, where present.
     */
    fun add(question: Question) {
        question.beginMediaUrl?.let { items.add(PlaylistItem("question-${question.id}-begin", it, question.beginMediaDuration?.toDouble())) }
        question.finishMediaUrl?.let { items.add(PlaylistItem("question-${question.id}-finish", it, question.finishMediaDuration?.toDouble())) }
    }
}
