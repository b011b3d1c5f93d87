/*
 * Shows one section per unit, titled with the unit name and holding a nested vertical list of that
 * unit's coursewares drawn by StudyTestCoursewareListAdapter. Coursewares arrive as a map keyed by
 * unit id, and only units with an entry in that map are shown. A tap on a nested row is reported
 * through onItemClick with the tapped courseware and its owning unit.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareTagSource

class CoursewareUnitGroupAdapter(
    private val units: List<CoursewareTagSource>,
    private val coursewareListHashMap: Map<Long, ArrayList<Courseware2>>,
    private val publishedHomeworkMapping: HashMap<Long, List<Courseware>>,
    val onItemClick: (Courseware2, CoursewareTagSource) -> Unit,
    private val userBaseActivity: BaseActivity3,
) : RecyclerView.Adapter<CoursewareUnitGroupAdapter.GroupViewHolder>() {

    // 过滤掉没有 coursewares 的 units
    private val visibleUnits: List<CoursewareTagSource> =
        units.filter { coursewareListHashMap[it.id] != null }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        return GroupViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.teacher_courseware_unit_group, parent, false)
        )
    }

    override fun getItemCount(): Int = visibleUnits.size

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val unit = visibleUnits[position]
        holder.titleView.text = unit.name
        // A fresh layout manager and nested adapter are created on every bind, so a recycled
        // holder does not keep the rows of the unit it showed before.
        holder.listView.layoutManager = LinearLayoutManager(userBaseActivity)
        // visibleUnits already leaves out unit ids missing from the map, so the empty fallback is
        // not reached here; a unit whose entry is an empty list is still shown, with no rows.
        val items = coursewareListHashMap[unit.id] ?: ArrayList()
        val adapter = StudyTestCoursewareListAdapter(
            items,
            publishedHomeworkMapping,
            userBaseActivity
        )
        holder.listView.adapter = adapter

        // If getItem returns null for pos, the !! throws, so pos has to be a valid index into this
        // unit's nested list.
        adapter.setOnItemClickListener { _, _, pos ->
            onItemClick(adapter.getItem(pos)!!, unit)
        }
    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
        val listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
    }

    companion object Factory {
        fun create(
            units: List<CoursewareTagSource>,
            groupedCoursewares: HashMap<Long, ArrayList<Courseware2>>,
            publishedHomeworkMapping: HashMap<Long, List<Courseware>>,
            onItemClick: (Courseware2, CoursewareTagSource) -> Unit,
            userBaseActivity: BaseActivity3
        ): CoursewareUnitGroupAdapter = CoursewareUnitGroupAdapter(
            units,
            groupedCoursewares,
            publishedHomeworkMapping,
            onItemClick,
            userBaseActivity
        )
    }
}
