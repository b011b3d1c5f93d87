package com.ll100.leaf.ui.student_workout

import java.util.Date

/**
 * Where the student stands with a homework, read from the screen's current paper: completed
 * (finished and not sent back), rejected (sent back to be done again), or neither.
 */
class HomeworkStateHelper(private val delegate: HomeworkSpeakableDelegate) {

    /**
     * A finished paper the teacher has not sent back. No paper yet means not completed.
     */
    fun isCompleted(): Boolean {
        val paper = delegate.homeworkPaper ?: return false
        return paper.isFinished && !paper.isRejected
    }

    fun isUnfinished(): Boolean = !isCompleted()

    fun isFinished(): Boolean = isCompleted()

    fun isRejected(): Boolean {
        return delegate.homeworkPaper?.isRejected == true
    }

    /**
     * Marks the held paper finished now, after a submission the server has taken; a paper that
     * was sent back counts as done again.
     */
    fun markCompleted() {
        val paper = delegate.homeworkPaper ?: return
        if (paper.finishedAt == null || paper.isRejected) {
            paper.finishedAt = Date()
        }
        if (paper.isRejected) {
            paper.state = "finished"
        }
    }

    fun finish() = markCompleted()

    fun reloadHomeworkIntoHolder() = markCompleted()
}
