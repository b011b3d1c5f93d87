package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Exam

/**
 * Answers a quiz made for the student (redo wrong questions, strengthen): extras "exam",
 * "subjectCode", "mode" and "previewFragmentClass" (the submit page). Answers stay on the device
 * until the submit page sends them.
 */
class ExamPageActivity : HomeworkAnswerActivity() {
    override fun onPaperReady() {
        val exam = getIntentSerializable<Exam>("exam")!!
        paperContext = PaperContext.create(exam.quiz, this)
        paperContext.subjectCode = intent.getStringExtra("subjectCode")
        processPaper(paperContext)
    }

    override fun onPaperLoaded() {
        startSpentTimer()
    }
}
