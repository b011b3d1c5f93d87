package com.ll100.leaf.ui.common.testable

import com.ll100.leaf.model.MediaType
import org.jetbrains.anko.bundleOf

/**
 * The page of a reading or video suite: the suite's content, and its video below it.
 */
class SuitePageFragment : QuestionFragmentBase() {
    override fun onRenderComplete() {
        val page = presenter.questions[position] as SuitePage
        if (page.suite.mediaType == MediaType.video) {
            val suiteView = SuiteView(userBaseActivity)
            suiteView.bindSuite(page.suite, contentLayout.measuredWidth)
            contentLayout.addView(suiteView)
        }
    }

    companion object {
        fun newInstance(position: Int): SuitePageFragment {
            return SuitePageFragment().apply {
                arguments = bundleOf("position" to position)
            }
        }
    }
}
