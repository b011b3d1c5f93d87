/*
 * Turns each tap into a whole new selection list instead of editing the shared one. toggle removes
 * a chosen courseware by id, or goes to add, directly or after the host's partition choice. update
 * passes the new list to onUpdate, which stores it on the activity, and only then calls
 * actionListener to rebind. convert reads the check state back through selectionOf, so every row
 * shows whatever the activity currently holds, and it also marks test papers as having no preview.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.SpeechText
import com.ll100.leaf.model.ListenText
import com.ll100.leaf.model.RepeatText
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Reference
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperPartition
import com.ll100.leaf.model.Textbook

/**
 * Coursewares of a textbook to tick for a publish. The selection lives on the activity
 * (activity.choseCoursewares): a tap builds the new selection and hands it to onUpdate, then
 * actionListener redraws the page. A test paper with parts asks which part first; in exam mode
 * (singleChoice) a pick replaces the selection, as an exam is one paper. Coursewares already
 * assigned to the class are marked.
 */
class PublishUnitAdapter(
    private val schoolbook: Schoolbook,
    private val textbook: Textbook,
    coursewares: List<Courseware2>,
    private val homeworks: List<Courseware>,
    private val activity: TextbookWorkoutActivity,
    private val onUpdate: (ArrayList<CoursewareSelection>) -> Unit,
    private val singleChoice: Boolean,
    private val actionListener: ActionListener
) : BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.item_publish_courseware, coursewares) {

    init {
        setOnItemClickListener { _, _, position ->
            getItem(position)?.let { toggle(it) }
        }
    }

    /**
     * Matches by id, not by object, so a selection still matches after a refresh loads new
     * Courseware2 objects; null means not chosen.
     */
    private fun selectionOf(courseware: Courseware2): CoursewareSelection? =
        activity.choseCoursewares.firstOrNull { it.courseware.id == courseware.id }

    fun toggle(courseware: Courseware2) {
        // Removal needs no partition choice: every selection with this courseware id is dropped,
        // whatever partition it held.
        if (selectionOf(courseware) != null) {
            update(ArrayList(activity.choseCoursewares.filter { it.courseware.id != courseware.id }))
            return
        }
        // For a test paper with parts, add runs only when choosePartition calls back with a part;
        // until then the selection is unchanged.
        if (courseware is TestPaper && courseware.partitions.isNotEmpty()) {
            activity.choosePartition(courseware) { partition -> add(courseware, partition) }
        } else {
            add(courseware, null)
        }
    }

    private fun add(courseware: Courseware2, partition: TestPaperPartition?) {
        val selection = CoursewareSelection(courseware, partition, schoolbook.id, textbook.id)
        // In single choice the old list is dropped: [A] and a tap on B gives [B]. Otherwise the
        // activity's list is copied and then appended, [A] giving [A, B], so that list is never
        // changed in place.
        val newSelection = if (singleChoice) ArrayList() else ArrayList(activity.choseCoursewares)
        newSelection.add(selection)
        update(newSelection)
    }

    /**
     * onUpdate must run first: onAction causes a rebind, and convert reads
     * activity.choseCoursewares, which onUpdate replaces.
     */
    private fun update(selection: ArrayList<CoursewareSelection>) {
        onUpdate(selection)
        actionListener.onAction()
    }

    override fun convert(helper: BaseViewHolder, item: Courseware2) {
        val itemView = helper.itemView
        val selection = selectionOf(item)
        itemView.findViewById<ImageView>(R.id.publish_courseware_check)
            .setImageResource(if (selection != null) R.drawable.select_check else R.drawable.select_uncheck)

        // A null name or subhead is dropped before joining, so no "null" appears in the title.
        helper.setText(R.id.publish_courseware_title, listOfNotNull(item.name, item.subhead).joinToString(" "))
        // A chosen partition's name and time win over the courseware's own. Time is divided by 60
        // with integer division: 1500 gives "约 25 分钟" and 59 gives "约 0 分钟". A null partition name
        // is left out of the line.
        val details = listOfNotNull(
            typeNameOf(item),
            selection?.partition?.name ?: item.partitionName,
            "约 ${(selection?.partition?.estimateTime ?: item.estimateTime) / 60} 分钟"
        )
        helper.setText(R.id.publish_courseware_secondary, details.joinToString(" · "))

        itemView.findViewById<View>(R.id.courseware_vip).visibility =
            if (item.teacherBadges.contains("vip")) View.VISIBLE else View.GONE
        // Marked when any homework of the class has this courseware's id as its coursewareId.
        itemView.findViewById<View>(R.id.publish_courseware_used).visibility =
            if (homeworks.any { it.coursewareId == item.id }) View.VISIBLE else View.GONE

        // Only media coursewares have something to preview; a test paper does not.
        val previewView = itemView.findViewById<View>(R.id.publish_courseware_preview)
        if (item is TestPaper) {
            previewView.visibility = View.GONE
        } else {
            previewView.visibility = View.VISIBLE
            // The listener is set again on each bind because rows are recycled; on test paper rows
            // the view is hidden, so it cannot be tapped.
            previewView.setOnClickListener { activity.previewCourseware(item) }
        }
    }

    companion object {
        /**
         * Any Courseware2 type not listed falls to the generic "课件" label.
         */
        fun typeNameOf(courseware: Courseware2): String = when (courseware) {
            is TestPaper -> "试卷练习"
            is Reference -> "文章阅读"
            is ListenText -> "课本听力"
            is SpeechText -> "课本朗读"
            is RepeatText -> "课本跟读"
            else -> "课件"
        }
    }
}
