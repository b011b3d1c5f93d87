package com.ll100.leaf.model

/**
 * How a courseware reports results; JsonCodec reads any unknown value as percent.
 */
enum class ScoreType {
    percent, rank, shanghai_rank
}
