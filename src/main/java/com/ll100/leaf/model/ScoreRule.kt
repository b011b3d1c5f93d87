package com.ll100.leaf.model

/**
 * How a question is scored; JsonCodec reads any unknown value as score.
 */
enum class ScoreRule {
    score
}
