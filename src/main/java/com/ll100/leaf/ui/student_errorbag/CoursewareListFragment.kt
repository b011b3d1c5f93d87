/*
 * Shows the coursewares of the chosen semester and subject that hold wrong questions, grouped by
 * textbook. The ticked ones are recorded in the container's coursewareIds through showStats.
 */
package com.ll100.leaf.ui.student_errorbag

import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.model.Semester
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.student_errorbag.SelectQuestionContainerActivity.QuestionSource

/**
 * The "综合" page: wrong questions by courseware.
 */
@ActivityLayout(R.layout.fragment_errorbag_stat_list)
class CoursewareListFragment : StatListFragment() {
    override val source = QuestionSource.courseware

    override fun onRefresh() = showStats(userBaseActivity.loadCoursewareStats(semester, subject), container.coursewareIds)

    /**
     * The bundle carries what setupViews reads back: type, semester (null meaning all semesters)
     * and subject.
     */
    companion object {
        fun newInstance(type: String, semester: Semester?, subject: Subject): CoursewareListFragment {
            return CoursewareListFragment().apply { arguments = argumentsOf(type, semester, subject) }
        }
    }
}
