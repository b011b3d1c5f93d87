package com.ll100.leaf.model

/**
 * A page of a paper as loaded for answering: its questions and suites, the test paper entries that
 * order them, and the interpretation (explanations) of the questions.
 */
class PaperPageData : BaseModel() {
    var questions: List<Question> = ArrayList()
    var questionSuites: List<Suite> = ArrayList()
    var testPaperEntries: List<TestPaperEntry> = ArrayList()
    var interpretation: Interpretation = Interpretation()
}
