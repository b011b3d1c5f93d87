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
 * Units of a textbook, each with its coursewares to tick (PublishUnitAdapter). A unit missing
 * from coursewaresMapping (such as "已选择的其它单元课件") lists unusedCoursewares: chosen
 * coursewares of this textbook that the loaded units do not hold. Units with nothing to show are
 * left out.
 */
class CoursewareUnitAdapter(
    private val activity: TextbookWorkoutActivity,
    units: List<CoursewareTagSource>,
    private val schoolbook: Schoolbook,
    private val textbook: Textbook,
    private val coursewaresMapping: Map<Long, List<Courseware2>>,
    private val unusedCoursewares: List<Courseware2>,
    private val homeworks: List<Courseware>,
    choseCoursewares: ArrayList<CoursewareSelection>,
    private val examMode: Boolean,
    private val actionListener: ActionListener,
    private val onUpdate: (ArrayList<CoursewareSelection>) -> Unit
) : RecyclerView.Adapter<CoursewareUnitAdapter.GroupViewHolder>() {

    private val visibleUnits = units.filter { coursewaresOf(it).isNotEmpty() }

    private fun coursewaresOf(unit: CoursewareTagSource): List<Courseware2> = coursewaresMapping[unit.id] ?: unusedCoursewares

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        return GroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.teacher_courseware_unit_group, parent, false))
    }

    override fun getItemCount(): Int = visibleUnits.size

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val unit = visibleUnits[position]
        holder.titleView.text = unit.name
        holder.listView.layoutManager = LinearLayoutManager(activity)
        // Rebuilt on every bind, so a redraw after a pick shows the current selection.
        holder.listView.adapter = PublishUnitAdapter(schoolbook, textbook, coursewaresOf(unit), homeworks, activity, onUpdate, examMode, actionListener)
    }

    class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
        val listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
    }
}
