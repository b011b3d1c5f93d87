/*
 * Shows the textbook units of the chosen semester and subject that hold wrong questions, grouped
 * by schoolbook. The ticked ones are recorded in the container's unitIds through showStats.
 */
package com.ll100.leaf.ui.student_errorbag

import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.model.Semester
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.student_errorbag.SelectQuestionContainerActivity.QuestionSource

/**
 * The "同步" page: wrong questions by textbook unit.
 */
@ActivityLayout(R.layout.fragment_errorbag_stat_list)
class UnitListFragment : StatListFragment() {
    override val source = QuestionSource.unit

    override fun onRefresh() = showStats(userBaseActivity.loadUnitStats(semester, subject), container.unitIds)

    /**
     * The bundle carries what setupViews reads back: type, semester (null meaning all semesters)
     * and subject.
     */
    companion object {
        fun newInstance(type: String, semester: Semester?, subject: Subject): UnitListFragment {
            return UnitListFragment().apply { arguments = argumentsOf(type, semester, subject) }
        }
    }
}
