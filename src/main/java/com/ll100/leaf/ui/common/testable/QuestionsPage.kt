package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Playlist
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry
import io.reactivex.Observable

/**
 * A page of questions. Questions of one listening suite share a page and its playlist. Leaving
 * the page saves its answers.
 */
open class QuestionsPage(entry: TestPaperEntry, question: Question) : PaperPage(mutableListOf(entry)) {
    @get:JvmName("questionList")
    val questions: MutableList<Question> = mutableListOf(question)
    var mediaPlaylist: Playlist? = null

    init {
        assignId(entry.id)
    }

    fun questions() = questions

    fun getQuestions() = questions

    fun add(entry: TestPaperEntry, question: Question) {
        entries.add(entry)
        questions.add(question)
    }

    override fun accept(visitor: PageVisitor) {
        visitor.visitQuestionsPage(this)
    }

    /**
     * The suite button shows when the questions' suite has a page of its own.
     */
    override fun bind(view: TestablePageHost, testPaperEntries: SuiteQuestionLoader) {
        super.bind(view, testPaperEntries)
        val suiteId = questions.first().suiteId ?: return
        view.setSuiteButtonVisible(testPaperEntries.suiteId.findLast(suiteId) != null)
    }

    /**
     * Queues the answers saved so far for upload, where the paper sends its answers as they are
     * given (a paper with no tape action sends them all when submitted).
     */
    fun save(activity: HomeworkAnswerActivity): Observable<String> {
        return Observable.fromCallable {
            if (activity.getTapeAction() != null) {
                activity.uploadManager.syncAndUpload(activity)
            }
            "OK"
        }
    }
}
