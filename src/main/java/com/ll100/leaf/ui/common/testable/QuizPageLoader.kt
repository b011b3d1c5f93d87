/*
 * Holds the pages, suite loader and finished-page query produced by a QuizPageBuilder, plus an
 * exam mode and an active flag. load must run before either repo getter, since those lateinit
 * fields are set only there.
 */
package com.ll100.leaf.ui.common.testable

class QuizPageLoader {
  /**
   * The JvmName annotations give the generated accessors distinct JVM names, so they do not clash
   * with the explicit getPages, getMode and setActive functions below.
   */
  @get:JvmName("questionList")
  var questions: List<PaperPage> = arrayListOf()
    private set
  @get:JvmName("modeValue") @set:JvmName("modeValue")
  lateinit var mode: ExamMode
  @set:JvmName("activeValue")
  var active = false
  val isActive get() = active

  @get:JvmName("questionPages")
  lateinit var questionPageRepo: FinishedPageQuery
  @get:JvmName("suitePages")
  lateinit var suitePageRepo: SuiteQuestionLoader

  // The names the host and the page fragments call these by.
  val pages @JvmName("pageList") get() = questions
  fun getPages() = questions
  fun getQuestions() = questions
  fun getMode() = mode
  fun setMode(mode: ExamMode) { this.mode = mode }
  fun setActive(active: Boolean) { this.active = active }
  fun getQuestionPageRepo() = questionPageRepo
  fun getSuitePageRepo() = suitePageRepo

  fun load(context: PaperContext, block: (QuizPageBuilder.() -> Unit)? = null) {
    val builder = QuizPageBuilder(context)
    builder.prepare()
    // The optional block configures the builder after prepare and before its results are read.
    block?.invoke(builder)
    questions = builder.questions()
    suitePageRepo = builder.suitePageRepo()
    questionPageRepo = builder.questionPageRepo()
  }
}
