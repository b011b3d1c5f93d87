/*
 * Draws each class row from the selectedTeacherships list it was given, and on a tap builds a new
 * list and hands it with the row position to onClazzSelected. It never changes or replaces that
 * list, so rows show only the selection it was constructed with. isSelectable decides both whether
 * a tap does anything and whether the row is drawn greyed, with a disabled check and a hidden
 * student picker.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.PrimarySchool
import com.ll100.leaf.model.TeachershipInfo

/**
 * The classes of one subject in the publish target list. A tap selects or drops the whole class;
 * "选择学生" hands the class to onStudentSelected to pick some of its students. Homework goes to
 * one subject at a time, so classes of another subject than the fixed one (subjectId) or than the
 * one already chosen cannot be selected.
 */
class TeachershipRecycleAdapter(
    teachershipInfos: List<TeachershipInfo>,
    private val selectedTeacherships: List<SelectedTeachership>,
    private val subjectId: Long,
    private val onClazzSelected: (List<SelectedTeachership>, Int) -> Unit,
    private val onStudentSelected: (TeachershipInfo) -> Unit,
    private val primarySchool: PrimarySchool?
) : BaseQuickAdapter<TeachershipInfo, BaseViewHolder>(R.layout.item_teachership_clazz, teachershipInfos) {

    init {
        setOnItemClickListener { _, _, position ->
            val info = getItem(position) ?: return@setOnItemClickListener
            // Taps on classes that cannot be selected are ignored, so they cannot be added or
            // removed.
            if (!isSelectable(info)) {
                return@setOnItemClickListener
            }
            val selected = selectedTeacherships.firstOrNull { it.teachershipInfo.id == info.id }
            val newSelection = if (selected != null) {
                // SelectedTeachership does not override equals, so minus removes exactly the
                // instance found above; any students picked for the class go with it.
                selectedTeacherships - selected
            } else {
                // A class chosen as a whole: no studentships means every student.
                selectedTeacherships + SelectedTeachership(info, emptyList(), null)
            }
            onClazzSelected(newSelection, position)
        }
    }

    private fun isSelectable(info: TeachershipInfo): Boolean {
        // -1 means no fixed subject. With subjectId 5, only subject-5 classes are selectable,
        // whatever is already chosen.
        if (subjectId != -1L) {
            return info.teachership.subjectId == subjectId
        }
        // With no fixed subject, the first chosen entry sets the subject: after choosing a
        // subject-3 class, subject-4 classes turn grey. With nothing chosen, every class can be
        // selected.
        val chosenSubjectId = selectedTeacherships.firstOrNull()?.teachershipInfo?.teachership?.subjectId
        return chosenSubjectId == null || chosenSubjectId == info.teachership.subjectId
    }

    override fun convert(helper: BaseViewHolder, item: TeachershipInfo) {
        val itemView = helper.itemView
        val selected = selectedTeacherships.firstOrNull { it.teachershipInfo.id == item.id }
        val selectable = isSelectable(item)

        val nameTextView = itemView.findViewById<TextView>(R.id.teachership_clazz_name)
        nameTextView.text = item.clazz.displayName(primarySchool)
        nameTextView.setTextColor(ContextCompat.getColor(itemView.context,
            if (selectable) R.color.text_primary_color else R.color.text_muted_color))

        val total = item.clazz.studentshipsCount
        // Order matters: empty studentships is checked before group, so a whole-class entry reads
        // "全班" even if it has a group. A group "A" with 12 students shows "A: 12 名学生"; 12 of 40
        // with no group shows "已选 12 / 40 名学生".
        val studentsText = when {
            selected == null -> "共 $total 名学生"
            selected.studentships.isEmpty() -> "全班 $total 名学生"
            selected.group != null -> "${selected.group.name}: ${selected.studentships.size} 名学生"
            else -> "已选 ${selected.studentships.size} / $total 名学生"
        }
        helper.setText(R.id.teachership_clazz_students, studentsText)

        itemView.findViewById<ImageView>(R.id.teachership_clazz_check)
            .setImageResource(when {
                !selectable -> R.drawable.select_uncheck_disable
                selected != null -> R.drawable.select_check
                else -> R.drawable.select_uncheck
            })

        val pickView = itemView.findViewById<View>(R.id.teachership_clazz_pick_students)
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not the class can
        // be selected.
        pickView.visibility = if (selectable) View.VISIBLE else View.INVISIBLE
        // Set again on each bind because rows are recycled and get a different item.
        pickView.setOnClickListener { onStudentSelected(item) }
    }
}
