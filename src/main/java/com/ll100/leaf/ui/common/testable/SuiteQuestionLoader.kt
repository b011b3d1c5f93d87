/*
 * A list query over SuitePage that builds two id groupings, by question and by suite. The suite
 * grouping is kept so that findBySuiteId can look up pages.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Grouper
import com.ll100.leaf.model.ListQuery

class SuiteQuestionLoader : ListQuery<SuitePage>() {
    lateinit var suiteId: Grouper<Long, SuitePage>

    override fun collectIds() {
        update(source().selectBy(QuestionIdMapper::toQuestionId))
        // suiteId is lateinit, so findBySuiteId throws if it is called before collectIds.
        suiteId = source().selectBy(SuiteIdMapper::toSuiteId).also { update(it) }
    }

    fun repo() = this

    fun findBySuiteId(suiteId: Long) = this.suiteId.findLast(suiteId)
}
