/*
 * Binds each teachership entry of a class-switch list to a row showing the class name rendered for
 * the given school language, a check marker only on the current class, and a divider under the
 * rows.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.PrimarySchool
import com.ll100.leaf.model.TeachershipInfo

class ClazzSwitchAdapter(
    data: List<TeachershipInfo>,
    private val currentClazzId: Long,
    private val language: PrimarySchool?
) : BaseQuickAdapter<TeachershipInfo, BaseViewHolder>(R.layout.item_switch_clazz, data) {

    override fun convert(holder: BaseViewHolder, teachershipInfo: TeachershipInfo) {
        val itemView = holder.itemView
        val clazz = teachershipInfo.clazz
        val clazzName = itemView.findViewById<TextView>(R.id.clazz_name_text)
        clazzName.text = clazz.displayName(language)
        val currentText = itemView.findViewById<TextView>(R.id.clazz_check_text)

        if (clazz.id == currentClazzId ) {
            currentText.visibility = View.VISIBLE
        } else {
            currentText.visibility = View.GONE
        }

        val dicView = itemView.findViewById<View>(R.id.divider_view)
        // The divider is hidden when this entry's teachership equals the teachership of the last
        // entry in the list, so with three entries the third row drops its divider.
        if (teachershipInfo.teachership == data.map { it.teachership }.last()){
            dicView.visibility = View.GONE
        } else {
            dicView.visibility = View.VISIBLE
        }
    }

}
