package com.ll100.leaf.model

/**
 * State of one answer input; JsonCodec reads any unknown value as processed.
 */
enum class AnswerState {
    pending, processed, unfilled, correct, wrong
}
