package com.ll100.leaf.ui.teacher_workout

import com.ll100.leaf.model.CoursewareSelection

/**
 * A page of the courseware picker that shows the current selection; the picking screen hands it
 * every change.
 */
interface ChoseCoursewareListener {
    fun updateChoseCoursewares(choseCoursewares: ArrayList<CoursewareSelection>)

    /**
     * Redraws the page after a change made elsewhere; pages that draw nothing of the selection
     * keep this default.
     */
    fun refreshAdapter() {
    }
}
