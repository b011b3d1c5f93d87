/*
 * Shows schoolbooks in labeled groups. Each row prints the group label and fills a nested vertical
 * list with that group's schoolbooks, with the selected one passed to SchoolbookAdapter. A tap in
 * any nested list reports that schoolbook through onSchoolbookSelected.
 */
package com.ll100.leaf.ui.teacher_workout

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.courseware.SchoolbookAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class SchoolbookGroupAdapter(
    students: List<Pair<String, List<Schoolbook>>>,
    private val selectedSchoolbook: Schoolbook?,
    val onSchoolbookSelected: (Schoolbook) -> Unit)
  : BaseQuickAdapter<Pair<String, List<Schoolbook>>, BaseViewHolder>(R.layout.item_other_schoolbook, students) {

  override fun convert(holder: BaseViewHolder, item: Pair<String, List<Schoolbook>>) {
    val view = holder.itemView

    val editionNameText = view.findViewById<TextView>(R.id.edition_name_text)
    editionNameText.text = item.first

    val recyclerView: RecyclerView = view.findViewById(R.id.other_schoolbook_recycle)
    val schoolbooks = item.second

    // A fresh nested adapter is built on every bind, and the click index maps into this row's own
    // schoolbooks list.
    val adapter = SchoolbookAdapter(schoolbooks, selectedSchoolbook)
    recyclerView.adapter = adapter
    recyclerView.layoutManager = LinearLayoutManager(view.context)
    adapter.setOnItemClickListener { _, _, index ->
      onSchoolbookSelected(schoolbooks[index])
    }
  }
}
