package com.ll100.leaf.model

/**
 * A quiz made for the student (redo, strengthen, next question).
 */
class Exam : BaseModel() {
    /**
     * The quiz's paper: its entries and questions.
     */
    lateinit var quiz: TestPaperInfo
}
