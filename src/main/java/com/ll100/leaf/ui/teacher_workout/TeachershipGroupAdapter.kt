/*
 * Renders one row per subject group: a title, a nested TeachershipRecycleAdapter list of that
 * group's teacherships, and a divider. The selected list, the subject and both callbacks are
 * passed unchanged into every nested adapter. The title colour marks which subject can currently
 * be chosen.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.PrimarySchool
import com.ll100.leaf.model.TeachershipInfo
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class TeachershipGroupAdapter(
    teacherships: List<Pair<String, List<TeachershipInfo>>>,
    private val selectedTeacherships: List<SelectedTeachership>,
    private val subjectId: Long,
    private val subject: PrimarySchool?,
    private var onClazzSelected: (List<SelectedTeachership>, Int) -> Unit,
    private var onStudentSelected: (TeachershipInfo) -> Unit
) :
    BaseQuickAdapter<Pair<String, List<TeachershipInfo>>, BaseViewHolder>(R.layout.item_subject_teachership_recycle, teacherships) {
    /**
     * Reassigned on every bind, so it refers only to the adapter of the row bound most recently.
     */
    lateinit var teachershipRecycleAdapter: TeachershipRecycleAdapter

    override fun convert(holder: BaseViewHolder, pair: Pair<String, List<TeachershipInfo>>) {
        val itemView = holder.itemView
        val subjectName = pair.first
        val subjectNameTitle = itemView.findViewById<TextView>(R.id.subject_item_name)
        subjectNameTitle.text = subjectName
        val teachershipInfos = pair.second
        val teachershipRecycle = itemView.findViewById<RecyclerView>(R.id.subject_item_teachership_recycle)
        // A new nested adapter is built on each bind, so the row always reflects the current
        // contents of selectedTeacherships.
        teachershipRecycleAdapter = TeachershipRecycleAdapter(
            teachershipInfos,
            selectedTeacherships,
            subjectId,
            onClazzSelected,
            onStudentSelected,
            subject
        )
        teachershipRecycle.adapter = teachershipRecycleAdapter
        teachershipRecycle.layoutManager = LinearLayoutManager(itemView.context)

        // The subject name of the first selected teachership, or null when nothing is selected.
        val selectedSubjectName = selectedTeacherships.firstOrNull()?.teachershipInfo?.teachership?.subjectName
        // With subjectId -1 no subject is fixed: a title is primary when nothing is selected or
        // its name matches the selected subject's name. Otherwise the group's first teachership is
        // compared with subjectId, which needs a non-empty group because first() throws on an
        // empty list.
        if (subjectId == -1L) {
            if (selectedSubjectName == null || selectedSubjectName == subjectName) {
                subjectNameTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.title_primary_color))
            } else {
                subjectNameTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_muted_color))
            }
        } else {
            if (teachershipInfos.first().teachership.subjectId != subjectId) {
                subjectNameTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.text_muted_color))
            } else {
                subjectNameTitle.setTextColor(ContextCompat.getColor(itemView.context, R.color.title_primary_color))
            }
        }

        val dividerView = itemView.findViewById<View>(R.id.divider_view)
        // Pair equality compares contents, so the divider is hidden for the row whose group equals
        // the last item in data.
        if (pair == data.last()) {
            dividerView.visibility = View.GONE
        } else {
            dividerView.visibility = View.VISIBLE
        }
    }
}
