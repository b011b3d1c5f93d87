/*
 * Shows one section per unit, titled with the unit name and holding a nested list of unit texts
 * drawn by UnitTextAdapter. Factory.create prepares the data: it drops units that have no unit
 * text and groups the texts by unit id. At bind time a unit's texts are narrowed to those that
 * some courseware of that unit refers to by code. A tap on a text is passed to onClickChildItem
 * together with its unit.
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
import com.ll100.leaf.model.UnitText

class UnitGroupAdapter(
    private val units: List<CoursewareTagSource>,
    private val unitListHashMap: Map<Long, List<UnitText>>,
    val onClickChildItem: (UnitText, CoursewareTagSource) -> Unit,
    private val groupedCoursewares: HashMap<Long, ArrayList<Courseware2>>,
    private val publishedHomeworkMapping: HashMap<Long, Courseware>,
    private val userBaseActivity: BaseActivity3,
) : RecyclerView.Adapter<UnitGroupAdapter.GroupViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
        return GroupViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.teacher_courseware_unit_group, parent, false)
        )
    }

    override fun getItemCount(): Int = units.size

    override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
        val unit = units[position]
        val title = unit.name
        val textList = unitListHashMap[unit.id] ?: ArrayList()
        val coursewareLis = groupedCoursewares[unit.id] ?: ArrayList()
        holder.titleView.text = title
        holder.listView.layoutManager = LinearLayoutManager(userBaseActivity)

        // A text is kept only if its code equals the unitTextCode of one of the unit's
        // coursewares; with coursewares coded A and B and texts coded A and C, only A is listed,
        // and a unit with no coursewares gets an empty nested list.
        val codeList = coursewareLis.map { it.unitTextCode }
        val filteredList = textList.filter { codeList.contains(it.code) }

        val adapter = UnitTextAdapter(
            filteredList,
            publishedHomeworkMapping,
            coursewareLis
        )
        holder.listView.adapter = adapter

        adapter.setOnItemClickListener { _, _, pos ->
            val item = adapter.getItem(pos)
            onClickChildItem(item!!, unit)
        }

    }

    inner class GroupViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.courseware_unit_group_title)
        val listView: RecyclerView = itemView.findViewById(R.id.courseware_unit_group_list)
    }

    companion object Factory {
        /**
         * The removeAll works on the list passed in, so the caller's units list is trimmed as
         * well; the grouping throws if any unit text has a null unitId.
         */
        fun create(
            units: MutableList<CoursewareTagSource>,
            onClickChildItem: (UnitText, CoursewareTagSource) -> Unit,
            unitTexts: List<UnitText>,
            groupedCoursewares: HashMap<Long, ArrayList<Courseware2>>,
            publishedHomeworkMapping: HashMap<Long, Courseware>,
            userBaseActivity: BaseActivity3,
        ): UnitGroupAdapter {
            // 从 units 中移除没有 unitText 的单元
            units.removeAll { unit ->
                unitTexts.none { it.unitId == unit.id }
            }
            // 按 unitId 对 unitTexts 分组
            val groupedHashMapList = unitTexts.groupBy { it.unitId!! }

            return UnitGroupAdapter(
                units,
                groupedHashMapList,
                onClickChildItem,
                groupedCoursewares,
                publishedHomeworkMapping,
                userBaseActivity
            )
        }
    }
}
