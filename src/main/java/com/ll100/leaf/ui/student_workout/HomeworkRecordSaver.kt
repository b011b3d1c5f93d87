package com.ll100.leaf.ui.student_workout

import android.content.Context
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.WorkathonerInfoCountEvent
import org.greenrobot.eventbus.EventBus

/**
 * Records that the student has done a homework: the homework list reloads, and the main screen
 * fetches the homework badge again.
 */
class HomeworkRecordSaver(context: Context) {
    fun save(homework: Courseware) {
        val bus = EventBus.getDefault()
        bus.post(RefreshEvent())
        // The second key is the moment of saving, so each save passes the badge's distinct filter.
        bus.post(WorkathonerInfoCountEvent(homework.id, System.currentTimeMillis()))
    }
}
