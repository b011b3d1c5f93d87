package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Grouper
import com.ll100.leaf.model.ListQuery

class FinishedPageQuery : ListQuery<FinishedPage>() {
	lateinit var suiteId: Grouper<Long, FinishedPage>

	override fun configureIndexes() {
		setPrimaryIndex(records.findAll { it.id })
		// first() throws on a page with no entries; pages without a suiteId group under -1.
		suiteId = records.findAll { it.entries.first().suiteId ?: -1L }
	}
}
