package com.ll100.leaf.ui.teacher_errorbag

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.QuestionStatBySemester
import com.ll100.leaf.model.Semester
import com.ll100.leaf.model.Clazz

/**
 * A class's wrong-question counts, one card per semester, with the counts per courseware family.
 * The placeholder stat of a class without records (semester -1) shows a zero card that opens
 * nothing.
 */
class ClazzStatAdapter(
    private val clazz: Clazz,
    stats: List<QuestionStatBySemester>,
    private val semesters: List<Semester>,
    private val onClick: (QuestionStatBySemester) -> Unit
) : BaseQuickAdapter<QuestionStatBySemester, BaseViewHolder>(R.layout.item_clazz_stat, stats) {

    init {
        setOnItemClickListener { _, _, position ->
            getItem(position)?.let(onClick)
        }
    }

    override fun convert(helper: BaseViewHolder, item: QuestionStatBySemester) {
        val semester = semesters.firstOrNull { it.id == item.semesterId }
        helper.setText(R.id.clazz_stat_semester, semester?.title ?: clazz.fullname)
        helper.setText(R.id.clazz_stat_count, "${item.count} 道错题")
        val families = item.statByCoursewaresFamilies
        helper.setText(R.id.clazz_stat_families,
            if (families.isEmpty()) "暂无错题记录" else families.joinToString("  ") { "${it.name} ${it.count}" })
        helper.itemView.findViewById<View>(R.id.clazz_stat_arrow).visibility = if (families.isEmpty()) View.INVISIBLE else View.VISIBLE
    }
}
