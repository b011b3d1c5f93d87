/*
 * A ListQuery over QuestionsPage that groups pages by id and by their first entry's suiteId, using
 * -1 when that is null.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Grouper
import com.ll100.leaf.model.ListQuery

class FinishedPageQuery : ListQuery<QuestionsPage>() {
	lateinit var suiteId: Grouper<Long, QuestionsPage>

	override fun collectIds() {
		update(source().selectBy { it.id })
		suiteId = source().selectBy { it.entries.first().suiteId ?: -1L }.also { update(it) }
	}

	fun repo() = this

	/**
	 * Requires collectIds to have run first, because suiteId is lateinit.
	 */
	fun findEntriesFor(suiteId: Long) = this.suiteId.findAll(suiteId)
}
