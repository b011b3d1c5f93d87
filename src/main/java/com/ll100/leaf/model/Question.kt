/*
 * Holds one question: its type and category, formatted content and solution, begin and finish
 * media with timing, scoring rule, keypoints, options and weighted answer inputs. Helpers classify
 * the type for audio answers, speaking and display labels. inputScore splits a question's score
 * across its inputs in proportion to each input's weight.
 */
package com.ll100.leaf.model

import java.math.BigDecimal
import java.util.ArrayList

import com.ll100.leaf.utils.FractionMath

import org.apache.commons.math3.fraction.BigFraction

open class Question : BaseModel() {

    lateinit var type: QuestionType
    lateinit var category: QuestionCategory
    var contentAccessibility: String? = null
    var maxAttachmentsCount: Int = 0

    var formattedContentRaw: String = ""
    var formattedContent: List<ContentNode2> = ArrayList()
    var recordingBeginBeep: String? = null
    var beginMediaUrl: String? = null
    var beginMediaDuration: BigDecimal? = null
    var finishMediaUrl: String? = null
    var finishMediaDuration: BigDecimal? = null
    var waitingTime: BigDecimal? = null
    var manualCheck: Boolean = false

    var formattedSolution: List<ContentNode2>? = null
    var hideNo: Boolean = false
    var collectRate: BigDecimal? = null
    var scoreRule: ScoreRule? = null
    var keypoints: List<KeypointWeight>? = null
    var inputs: List<AnswerInput2> = ArrayList()
    var options: List<RichContent> = ArrayList()
    var shengtongOpenType: Int = 0

    var suiteId: Long? = null
    var suitePosition: String? = null
    var answerTimeout: Int? = null

    /**
     * Covers dialog, speech and repeat only, while isSpeakable also includes shengtong_open.
     */
    fun answerIsAudio(): Boolean {
        return listOf(QuestionType.dialog, QuestionType.speech, QuestionType.repeat).contains(type)
    }

    /**
     * Types without a branch here, repeat among them, get the fallback label.
     */
    val typeText: String get() {
        return when (type) {
            QuestionType.select -> "选择题"
            QuestionType.boolean -> "是非题"
            QuestionType.char -> "填字题"
            QuestionType.dialog -> "对话题"
            QuestionType.speech -> "朗读题"
            QuestionType.shengtong_open -> "开放题"
            QuestionType.input -> "填空题"
            QuestionType.textarea -> "文本题"
            else -> "未知"
        }
    }

    // Share of the score that falls on one input, by its weight among all inputs
    fun inputScore(inputId: Long, score: BigFraction): BigFraction {
        // Sums the weights of every input, starting from zero.
        val totalWeight = inputs.fold(BigFraction.ZERO) { result, input -> FractionMath.add(result, input.weight) }
        // The !! throws when no input has the given id.
        val weight = inputs.find { it.id == inputId }!!.weight
        // Computes score times weight over total weight. For example, with weights 1, 1 and 2 and
        // a score of 10, the weight-2 input gets 10 × 2 / 4 = 5.
        return FractionMath.divide(FractionMath.multiply(score, weight), totalWeight)
    }

    val isSpeakable : Boolean get() {
        return when (type) {
            QuestionType.dialog -> true
            QuestionType.speech -> true
            QuestionType.shengtong_open -> true
            QuestionType.repeat -> true
            else -> false
        }
    }

    /**
     * Returns true only for the exact value recording_begin, so null or any other value gives
     * false.
     */
    fun needPromptAudio(): Boolean {
        return this.recordingBeginBeep == "recording_begin"
    }
}
