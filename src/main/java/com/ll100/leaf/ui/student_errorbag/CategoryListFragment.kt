/*
 * Lists the question categories of the chosen semester and subject that hold wrong questions, and
 * lets the student tick them into the container's categoryIds. Unlike the unit and courseware
 * pages, it builds its own request and adapter instead of going through showStats. As a result,
 * rows are QuestionCategoryAdapter items, and ticking goes through that adapter's item-click
 * listener.
 */
package com.ll100.leaf.ui.student_errorbag

import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.QuestionCategoryStatRequest
import com.ll100.leaf.model.Semester
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.student_errorbag.SelectQuestionContainerActivity.QuestionSource
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The "题型" page: wrong questions by question category.
 */
@ActivityLayout(R.layout.fragment_errorbag_stat_list)
class CategoryListFragment : StatListFragment() {
    override val source = QuestionSource.category

    override fun onRefresh() {
        val request = QuestionCategoryStatRequest()
        request.prepare()
        request.setSemesterAndSubject(semester?.id, subject.id)
        // doFinally clears the pull-to-refresh spinner after both success and error.
        userBaseActivity.executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { finishRefresh() }
                .subscribe({ categories ->
                    val categoryIds = container.categoryIds as ArrayList<Long>
                    // Categories with a zero errorbag count are dropped before the adapter sees
                    // them. toggle edits categoryIds in place and then redraws the adapter.
                    val adapter = QuestionCategoryAdapter(categories.filter { it.errorbagQuestionsCount > 0 }, categoryIds)
                    // If getItem gives null for the tapped position, the tap does nothing.
                    adapter.setOnItemClickListener { _, _, position ->
                        adapter.getItem(position)?.let { toggle(categoryIds, it.id) }
                    }
                    recyclerView.adapter = adapter
                }, {
                    userBaseActivity.alertError(it)
                })
    }

    companion object {
        fun newInstance(type: String, semester: Semester?, subject: Subject): CategoryListFragment {
            return CategoryListFragment().apply { arguments = argumentsOf(type, semester, subject) }
        }
    }
}
