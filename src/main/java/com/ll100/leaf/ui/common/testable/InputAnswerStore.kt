/*
 * Keeps answers from two sources: answers from a list indexed by indexAnswers, and local user
 * inputs saved with rising revision numbers. create, and through it collectAnswerWrappers, prefers
 * a local input over an indexed answer for the same input id. removeOutdatedInput drops local
 * inputs that a sync revision covers and deletes their local files.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionAttempt
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.UserInput

class InputAnswerStore : AudioSourceFactory {
    /**
     * These JVM names move the generated accessors aside, so the explicit setPaper, getPaper,
     * setItems and getUserInputs below don't clash with them.
     */
    @set:JvmName("paperValue")
    @get:JvmName("paperIndex")
    var paper: Interpretation? = null
    private var revisionCounter = 0

    @set:JvmName("itemsValue")
    var items: List<QuestionAttempt> = arrayListOf()
    private var answersByInputId: Map<Long, AnswerInput> = hashMapOf()
    @get:JvmName("userInputMap")
    var userInputs: MutableMap<Long, UserInput> = hashMapOf()
        private set
    var scores: MutableMap<String, Double> = hashMapOf()

    override fun create(questionInputId: Long): Answer? {
        val localInput = userInputs[questionInputId]
        val remoteAnswer = answersByInputId[questionInputId]

        return when {
            localInput != null -> Answer(localInput)
            remoteAnswer != null -> Answer(remoteAnswer)
            else -> null
        }
    }

    fun indexAnswers(answerInputs: List<AnswerInput>) {
        // Replaces the whole index. If two answers share a questionInputId, the later one wins.
        answersByInputId = hashMapOf<Long, AnswerInput>().apply {
            answerInputs.forEach { put(it.questionInputId, it) }
        }
    }

    fun removeOutdatedInput(questionInputId: Long, syncRevision: Int) {
        val localInput = userInputs[questionInputId]
        // A missing revision counts as 0. Example: an input saved as revision 3 is removed by sync
        // 5, but one saved later as revision 6 stays.
        if (localInput != null && (localInput.revision ?: 0) <= syncRevision) {
            userInputs.remove(questionInputId)
            removeLocalFiles(localInput)
        }
    }

    fun collectAnswers(questions: List<Question>): List<AnswerInput> {
        // Returns only indexed answers, in question then input order. Inputs with no answer are
        // dropped, and local inputs are ignored.
        return questions.flatMap { it.inputs.map { input -> answersByInputId[input.id] } }.filterNotNull()
    }

    fun findAnswer(questionInputId: Long): AnswerInput? {
        return answersByInputId[questionInputId]
    }

    fun collectAnswerWrappers(questions: List<Question>): List<Answer> {
        return questions.flatMap { it.inputs.map { input -> create(input.id) } }.filterNotNull()
    }

    fun saveUserInput(userInput: UserInput) {
        userInput.revision = ++revisionCounter
        userInputs[userInput.questionInputId] = userInput
    }

    private fun removeLocalFiles(input: UserInput) = input.removeLocalFiles()

    // The names the pages call these by.
    fun setPaper(paper: Interpretation?) { this.paper = paper }
    /**
     * Never returns null: a new Interpretation is returned when none is set.
     */
    fun getPaper() = paper ?: Interpretation()
    fun setItems(items: List<QuestionAttempt>) { this.items = items }
    fun userInputs() = userInputs
    fun getUserInputs() = userInputs
    fun getInputAnswers() = userInputs
    fun getAnswerMap() = userInputs
    fun findAnswers(questions: List<Question>) = collectAnswers(questions)
    fun getAnswers(questions: List<Question>) = collectAnswers(questions)
    fun getRecords(questions: List<Question>) = collectAnswers(questions)
}
