/*
 * Holds a cart's suite, its questions and their details; the suite starts null and both lists
 * start empty.
 */
package com.ll100.leaf.ui.teacher_cart

import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.MediaSource
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetail2

class CartViewModel {
    var suite: Suite? = null
    var questions: List<Question> = mutableListOf()
    var questionDetails: MutableList<QuestionDetail2> = mutableListOf()

    fun setInterpretation(interpretation: MediaSource?) {
    }
}
