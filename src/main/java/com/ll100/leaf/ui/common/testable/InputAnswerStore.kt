package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionAttempt
import com.ll100.leaf.model.QuestionIndex
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.utils.putEntry

/**
 * Keeps the user's unsynced local inputs next to answers indexed from the server, and builds
 * Answer objects that prefer the local copy.
 */
class InputAnswerStore : AudioSourceFactory {
    var paper: QuestionIndex? = null
    private var revisionCounter = 0

    var items: List<QuestionAttempt> = arrayListOf()
    private var answersByInputId: Map<Long, AnswerInput> = hashMapOf()
    var userInputs: MutableMap<Long, UserInput> = hashMapOf()
        private set
    var scores: Map<String, Double> = hashMapOf()

    /**
     * A local input wins over a server answer for the same input id. Returns null when neither
     * exists.
     */
    override fun create(questionInputId: Long): Answer? {
        val localInput = userInputs[questionInputId]
        val remoteAnswer = answersByInputId[questionInputId]

        return when {
            localInput != null -> Answer(localInput)
            remoteAnswer != null -> Answer(remoteAnswer)
            else -> null
        }
    }

    /**
     * Replaces the whole index rather than merging, so answers not in this list are dropped.
     */
    fun indexAnswers(answerInputs: List<AnswerInput>) {
        answersByInputId = hashMapOf<Long, AnswerInput>().apply {
            answerInputs.forEach { putEntry(it.questionInputId, it) }
        }
    }

    /**
     * Removes the local input only if it is no newer than the synced revision. With a sync at
     * revision 3, an input saved as revision 3 is removed, but one saved later as 4 is kept.
     */
    fun removeOutdatedInput(questionInputId: Long, syncRevision: Int) {
        val localInput = userInputs[questionInputId]
        if (localInput != null && localInput.revision <= syncRevision) {
            userInputs.remove(questionInputId)
            removeLocalFiles(localInput)
        }
    }

    /**
     * Follows the order of the questions and their inputs. Inputs with no indexed answer are
     * skipped.
     */
    fun collectAnswers(questions: List<Question>): List<AnswerInput> {
        return questions.flatMap { it.inputs.map { input -> answersByInputId[input.id] } }.filterNotNull()
    }

    fun findAnswer(questionInputId: Long): AnswerInput? {
        return answersByInputId[questionInputId]
    }

    /**
     * Goes through create, so unsynced local inputs take precedence here.
     */
    fun collectAnswerWrappers(questions: List<Question>): List<Answer> {
        return questions.flatMap { it.inputs.map { input -> create(input.id) } }.filterNotNull()
    }

    /**
     * Revisions only grow within this store, starting at 1. A new save replaces any earlier input
     * for the same id.
     */
    fun saveUserInput(userInput: UserInput) {
        userInput.revision = ++revisionCounter
        userInputs[userInput.questionInputId] = userInput
    }
}
