/*
 * A test paper: its partitions, question count and optional total score.
 */
package com.ll100.leaf.model

class TestPaper : Courseware2() {
    var partitions: List<TestPaperPartition> = mutableListOf()
    var questionsCount: Int = 0
    var totalScore: String? = null
}
