package com.ll100.leaf.model

/**
 * A test paper with its entries (questions and suites) and the questions they name.
 */
class TestPaperInfo : BaseModel() {
  lateinit var testPaper: TestPaper
  var testPaperEntries: MutableList<TestPaperEntry> = ArrayList()
  var questions: List<Question> = ArrayList()
  var suites: List<Suite> = ArrayList()

  fun buildQuestionRepo(): IdCollector = IdCollector().also { repo -> questions.forEach { repo.add(it) } }

  fun buildSuiteRepo(): SuiteRepo = SuiteRepo().also { repo -> suites.forEach { repo.add(it) } }
}
