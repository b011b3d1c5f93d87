/*
 * A compound view that inflates section_homework_start into itself and exposes its start button,
 * text views and panels for callers to fill. The bind methods only write the estimated-time label:
 * the prefix followed by the duration that DateFormats.formatChineseDuration produces.
 * bindHomework chooses between one partition's time and the whole paper's time. The views are
 * bound lazily, so the init block has inflated the layout before any of them is looked up.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.utils.DateFormats
import kotterknife.bindView

class HomeworkStartSection @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.section_homework_start, this)
    }

    val startButton: MaterialButton by bindView(R.id.homework_start_button)

    val remindInfoTextView: TextView by bindView(R.id.speakable_records_size_text)

    val estimateTimeTextView: TextView by bindView(R.id.homework_redo_text)

    val infoSection: LinearLayout by bindView(R.id.info_layout)

    val contentPanel: RelativeLayout by bindView(R.id.content_panel)

    fun bindCourseware(courseware: Courseware2) {
        this.estimateTimeTextView!!.setText("预估时间 " + DateFormats.formatChineseDuration(courseware.estimateTime))
    }

    /**
     * Same as bindCourseware.
     */
    fun bind(courseware: Courseware2) = bindCourseware(courseware)

    fun bindHomework(testPaper: TestPaper, homework: Courseware) {
        val testPaperPartitionId = homework.testPaperPartitionId
        // For example, a homework with testPaperPartitionId 5 shows the estimateTime of partition
        // 5, and a null id shows the whole paper's estimateTime.
        if (testPaperPartitionId != null) {
            // Precondition: the id must match a partition of testPaper, or the !! throws a
            // NullPointerException.
            val partition = testPaper.partitions.find { it.id == testPaperPartitionId }!!
            estimateTimeTextView.text = "预估时间 " + DateFormats.formatChineseDuration(partition.estimateTime)
        } else {
            estimateTimeTextView.text = "预估时间 " + DateFormats.formatChineseDuration(testPaper.estimateTime)
        }
    }
}
