package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Grouper
import com.ll100.leaf.model.ListQuery

class SuiteQuestionLoader : ListQuery<LoadedPage>() {
    lateinit var suiteId: Grouper<Long, LoadedPage>

    /**
     * Question grouping is registered with addGrouper; suite grouping is only kept in suiteId,
     * which throws if read before setup.
     */
    override fun setup() {
        addGrouper(source.groupBy(QuestionIdMapper::toQuestionId))
        suiteId = source.groupBy(SuiteIdMapper::toSuiteId)
    }
}
