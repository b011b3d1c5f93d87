package com.ll100.leaf.ui.common.courseware

import android.os.Bundle
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.model.Schoolbook

/**
 * Picks a textbook edition of a subject (extras "subjectId" and the current "schoolbook"); the
 * choice comes back as the "schoolbook" extra of RESULT_OK, or RESULT_CANCELED when unchanged.
 */
@ActivityLayout(R.layout.activity_schoolbook_select)
class SchoolbookV3Activity : BaseActivity3() {

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setToolbarTitle("选择教材")
        if (savedInstanceState == null) {
            val schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook?
            val subjectId = intent.getLongExtra("subjectId", 0)
            supportFragmentManager.beginTransaction()
                .replace(R.id.schoolbook_fragment_container, SchoolbookSelectFragment.newInstance(subjectId, schoolbook))
                .commit()
        }
    }
}
