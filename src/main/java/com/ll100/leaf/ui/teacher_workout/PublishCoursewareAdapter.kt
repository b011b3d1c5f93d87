/*
 * Shows one group per textbook unit that has coursewares, each holding a nested list run by a
 * PublishUnitAdapter. All groups share the selection callback, the homework list and the exam
 * flag. Each group passes this adapter as its ActionListener, so an action in one unit's list
 * calls onAction and rebinds every group. visibleUnits is computed once, at construction, from
 * coursewaresMapping.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.CoursewareTagSource
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook

/**
 * Units of a unit-text textbook, each with its coursewares to tick; a pick redraws the whole list
 * so every unit shows the current selection. Units without coursewares are left out.
 */
class PublishCoursewareAdapter(
    units: List<CoursewareTagSource>,
    private val schoolbook: Schoolbook,
    private val textbook: Textbook,
    private val coursewaresMapping: Map<Long, List<Courseware2>>,
    private val homeworkList: List<Courseware>,
    choseCoursewares: ArrayList<CoursewareSelection>,
    private val activity: TextbookWorkoutActivity,
    private val isExamMode: Boolean,
    private val updateSummary: (ArrayList<CoursewareSelection>) -> Unit
) : RecyclerView.Adapter<PublishCoursewareAdapter.GroupViewHolder>(), ActionListener {

    /**
     * Filtered once here, so getItemCount and the positions stay fixed for the adapter's lifetime.
     */
    private val visibleUnits = units.filter { !coursewaresMapping[it.id].isNullOrEmpty() }

    override fun onAction() {
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        return GroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.teacher_courseware_unit_group, parent, false))
    }

    override fun getItemCount(): Int = visibleUnits.size

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val unit = visibleUnits[position]
        holder.titleView.text = unit.name
        // Each bind builds a new layout manager and a new PublishUnitAdapter. After
        // notifyDataSetChanged, every unit therefore redraws its coursewares from scratch instead
        // of keeping an earlier nested adapter.
        holder.listView.layoutManager = LinearLayoutManager(activity)
        // The empty fallback is not reached for visible units, since visibleUnits keeps only units
        // whose mapping is non-null and non-empty.
        val coursewares = coursewaresMapping[unit.id] ?: emptyList()
        holder.listView.adapter = PublishUnitAdapter(schoolbook, textbook, coursewares, homeworkList, activity, updateSummary, isExamMode, this)
    }

    class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
        val listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
    }
}
