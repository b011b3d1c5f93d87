package com.ll100.leaf.model

/**
 * Question kinds, named as in the JSON; JsonCodec also reads "text" as textarea.
 */
enum class QuestionType {
    select, boolean, char, input, textarea, dialog, speech, repeat, shengtong_open
}
