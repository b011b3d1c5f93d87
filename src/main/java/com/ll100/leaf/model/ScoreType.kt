package com.ll100.leaf.model

/**
 * How a courseware reports results; JsonCodec reads any unknown value as percent.
 */
enum class ScoreType {
    percent, rank, shanghai_rank;

    /**
     * The caption shown before a result of this type.
     */
    fun label(): String = if (this == percent) "得分" else "等级"
}
