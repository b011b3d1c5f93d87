/*
 * Text props that also carry the question, its number label, answerability and per-question state.
 * The state covers the renderer, the audio source and the active flag. copy keeps all of these, so
 * each copy can be changed without affecting the original.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Question

class QuestionProps constructor(
    baseFontSize: Float,
    fontSize: Float,
    contentWidth: Int,
    val question: Question,
    var numberText: String?,
    entryId: Long,
    color: Int,
    val answerable: Boolean,
    private val isList: Boolean
) :
    TextProps(baseFontSize, fontSize, contentWidth, entryId, color) {
    var renderer: SummaryBinder? = null
    var audioSource: AudioSourceFactory? = null
    var active = false

    /**
     * Besides the constructor values, copy carries over renderer, active, audioSource and scale.
     * classNames entries are added into the new object's own collection.
     */
    override fun copy(): QuestionProps {
        val self = QuestionProps(
            baseFontSize,
            fontSize,
            contentWidth,
            question,
            numberText,
            questionId,
            textColor,
            answerable,
            isList
        )
        self.renderer = renderer
        self.active = active
        self.audioSource = audioSource
        self.classNames.addAll(classNames)
        self.scale = scale
        return self
    }

    val isActive get() = active
    fun contentWidth() = contentWidth
    val isAnswerable get() = answerable

    fun bindPaperPageData(paperPageData: InputAnswerStore) {
        // The answer store becomes the audio source, which lets an InputAnswerStore provide
        // Answers by id.
        audioSource = paperPageData
    }

    val displayNumber: String?
        get() {
            val numberLabel = numberText
            // numberText "3" with hideNo false gives "3.  " with two trailing spaces; a null or
            // empty label, or hideNo, gives null.
            return if (!question.hideNo && numberLabel?.isNotEmpty() == true) {
                "$numberLabel.  "
            } else {
                null
            }
        }
}
