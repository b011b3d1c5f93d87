package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.Playlist
import com.ll100.leaf.model.TestPaperEntry

class SuitePage(entry: TestPaperEntry, val suite: Suite): PaperPage(mutableListOf(entry)) {
	var playlist: Playlist? = null

	init {
		// The id comes from the single entry the page is built from.
		assignId(entry.id)
	}

	override fun accept(visitor: PageVisitor) {
		// visitSuitePage runs before visitPaperPage for the same page.
		visitor.visitSuitePage(this)
		visitor.visitPaperPage(this)
	}

	override fun bind(view: TestablePageHost, testPaperEntries: SuiteQuestionLoader) {
		super.bind(view, testPaperEntries)

		view.setLoaded(true)
	}

	fun suite() = suite

	/**
	 * The question the suite page's entry names, -1 for a plain suite entry.
	 */
	val questionId: Long
		get() = entries.first().questionId ?: -1L
}
