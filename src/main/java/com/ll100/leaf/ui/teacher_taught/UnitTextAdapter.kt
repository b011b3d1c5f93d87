/*
 * Draws one row per unit text with its name, an icon shown when any of the text's coursewares is a
 * repeat or speech text, and a label telling how many of those coursewares appear among the keys
 * of the published homework mapping. Every row gets a divider except the last one.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.UnitText

class UnitTextAdapter(
    unitTexts: List<UnitText>,
    private val publishedHomeworkMapping: HashMap<Long, Courseware>,
    private val groupedCoursewares: ArrayList<Courseware2>?,
) : BaseQuickAdapter<UnitText, BaseViewHolder>(R.layout.item_study_courseware, unitTexts) {

    override fun convert(holder: BaseViewHolder, unitText: UnitText) {
        val itemView = holder.itemView
        val textNameView = itemView.findViewById<TextView>(R.id.courseware_unit_text_item_name)
        val textIconView = itemView.findViewById<ImageView>(R.id.courseware_unit_text_item_icon)
        textNameView.text = unitText.name

        val haveDoneLl = itemView.findViewById<RelativeLayout>(R.id.courseware_unit_text_item_have_done)
        val coursewares = groupedCoursewares?.filter { it.unitTextCode == unitText.code }
        // The icon is reset first because a recycled row still has the visibility set for its
        // previous text.
        textIconView.visibility = View.GONE
        coursewares?.forEach {
            if (it.isRepeatText || it.isSpeechText) {
                textIconView.visibility = View.VISIBLE
            }
        }
        val coursewareIds = coursewares?.map { it.id }?: listOf()
        val haveDoneText = itemView.findViewById<TextView>(R.id.item_have_done_text)

        // If all ids are published the row shows "已布置", if some are it shows "部分布置", and if none
        // are the label is hidden. A text with no matching coursewares has an empty id list, and
        // containsAll of an empty list is true, so it takes the first branch. With ids 1 and 2 and
        // only 1 published, the second branch applies.
        if (publishedHomeworkMapping.keys.containsAll(coursewareIds)){
            haveDoneLl.visibility = View.VISIBLE
            haveDoneText.text = "已布置"
        } else if (coursewareIds.any{ publishedHomeworkMapping.keys.contains(it) }){
            haveDoneLl.visibility = View.VISIBLE
            haveDoneText.text = "部分布置"
        } else{
            haveDoneLl.visibility = View.GONE
        }

        val dicView = itemView.findViewById<View>(R.id.divider_view)
        if (unitText == data.last()) {
            dicView.visibility = View.GONE
        } else {
            dicView.visibility = View.VISIBLE
        }
    }
}
