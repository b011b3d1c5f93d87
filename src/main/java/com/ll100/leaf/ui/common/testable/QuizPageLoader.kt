package com.ll100.leaf.ui.common.testable

class QuizPageLoader {
  var questions: List<ChangedPage> = arrayListOf()
    private set
  lateinit var mode: ExamMode
  var active = false

  lateinit var questionPageRepo: QuestionPageRepo
  lateinit var suitePageRepo: SuiteQuestionLoader

  fun load(context: PaperContext, block: (QuizPageBuilder.() -> Unit)? = null) {
    val builder = QuizPageBuilder(context)
    // Runs before block so the caller's block works on a prepared builder.
    builder.prepare()
    block?.invoke(builder)
    // Read after block so these reflect its changes. The lateinit repos throw until load has run.
    questions = builder.questions()
    suitePageRepo = builder.suitePageRepo()
    questionPageRepo = builder.questionPageRepo()
  }
}
