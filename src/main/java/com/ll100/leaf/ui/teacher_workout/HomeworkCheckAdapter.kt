/*
 * Binds one row per student answer to a single test-paper question, grading it with the subjective
 * view when the question's score rule is score, otherwise with the objective view, and hiding the
 * other. Scores from the view callbacks and comments from the text watchers all go through
 * ensureCheckedAnswer into the shared checkedAnswerInputs map, keyed by answer id. The caller
 * keeps this map as the grading result. Because rows are recycled, each bind first detaches the
 * watchers the previous bind attached, using commentWatchers.
 */
package com.ll100.leaf.ui.teacher_workout

import android.text.Editable
import android.view.View
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.IdCollector
import com.ll100.leaf.model.ScoreRule
import com.ll100.leaf.model.SuiteRepo
import com.ll100.leaf.model.TestPaperEntry
import org.apache.commons.math3.fraction.BigFraction
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class HomeworkCheckAdapter constructor(
    private val answerInputs: List<AnswerInput>,
    private val questionEntry: TestPaperEntry,
    private val checkedAnswerInputs: MutableMap<Long, AnswerInput>,
    private val questionRepo: IdCollector,
    suiteRepo: SuiteRepo
) : BaseQuickAdapter<AnswerInput, BaseViewHolder>(R.layout.homework_check_item, answerInputs) {

    /**
     * Maps each comment EditText instance to the watcher currently attached to it, so a rebind can
     * detach it.
     */
    private val commentWatchers = mutableMapOf<Any, CommentTextWatcher>()

    override fun convert(holder: BaseViewHolder, item: AnswerInput) {
        val itemView = holder.itemView
        // The same question serves every row. A null questionId looks up -1, and !! throws if the
        // repo has no match.
        val question = questionRepo.find(questionEntry.questionId ?: -1L)!!
        val index = answerInputs.indexOf(item)
        val homeworkTextCheckView = itemView.findViewById(R.id.homework_check_item_text_check_layout) as HomeworkCheckSubjectiveView
        val objectiveCheckView = itemView.findViewById(R.id.homework_check_item_state_layout) as HomeworkCheckObjectiveView

        // Null until this answer has been scored or commented. Only the subjective view receives
        // it.
        var answerInput = checkedAnswerInputs[item.id]

        // Without these removals a recycled row would keep the old watcher, and typing would also
        // write the comment onto the previous item's entry.
        commentWatchers.remove(homeworkTextCheckView.commentEditText)?.let { homeworkTextCheckView.commentEditText.removeTextChangedListener(it) }
        commentWatchers.remove(objectiveCheckView.commentEditText)?.let { objectiveCheckView.commentEditText.removeTextChangedListener(it) }

        if (question.scoreRule == ScoreRule.score) {
            homeworkTextCheckView.bind(index, questionEntry, item, answerInput, questionRepo) {
                score, item -> updateScore(score, item)
            }
            objectiveCheckView.visibility = View.GONE
        } else {
            objectiveCheckView.bind(index, questionEntry, item, questionRepo) {
                score, item -> updateScore(score, item)
            }
            homeworkTextCheckView.visibility = View.GONE
        }

        val textCommentWatcher = object : CommentTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                ensureCheckedAnswer(item).comment = s.toString()
            }
        }
        homeworkTextCheckView.commentEditText.addTextChangedListener(textCommentWatcher)
        commentWatchers[homeworkTextCheckView.commentEditText] = textCommentWatcher
        val objectiveCommentWatcher = object : CommentTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                ensureCheckedAnswer(item).comment = s.toString()
            }
        }
        objectiveCheckView.commentEditText.addTextChangedListener(objectiveCommentWatcher)
        commentWatchers[objectiveCheckView.commentEditText] = objectiveCommentWatcher
    }

    /**
     * Returns the stored grading entry for this answer id, or creates and stores a new one that
     * carries only the id. Example: grading answer 7 for the first time puts a new AnswerInput(id
     * = 7) into the map, and later calls return that same object.
     */
    fun ensureCheckedAnswer(answerInput: AnswerInput): AnswerInput {
        var checkedAnswerInput = checkedAnswerInputs[answerInput.id]
        if (checkedAnswerInput == null) {
            checkedAnswerInput = AnswerInput()
            checkedAnswerInput.id = answerInput.id
            checkedAnswerInputs[answerInput.id] = checkedAnswerInput
        }
        return checkedAnswerInput
    }

    fun updateScore(score: BigFraction, answerInput: AnswerInput) {
        ensureCheckedAnswer(answerInput).score = score
    }
}
