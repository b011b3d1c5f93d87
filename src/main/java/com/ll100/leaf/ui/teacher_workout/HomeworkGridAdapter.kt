/*
 * Builds one grid cell per student homework paper for a teacher's view, showing the student's
 * name, a score or status label, time spent, status badges and, optionally, the student number.
 * Rows come from homeworkPaperInfos, and names come from studentMappings, keyed by each paper's
 * studentId. How a score appears depends on sortType, standard and totalScore. getView reads these
 * properties on every call, so changing homeworkPaperInfos, sortType, showNumber or totalScore
 * shows up only once the cells are built again.
 */
package com.ll100.leaf.ui.teacher_workout

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.StudentHomeworkPaper
import com.ll100.leaf.model.Student
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.ScoreCalculator
import android.content.Context
import java.math.BigDecimal

class HomeworkGridAdapter(
        context: Context,
        val homework: Courseware,
        var homeworkPaperInfos: List<StudentHomeworkPaper>,
        private val studentMappings: Map<Long, Student>,
        private val standard: ScoreType,
        var totalScore: BigDecimal,
        val itemClickListener: ((homeworkPaper : HomeworkPaper) -> Unit)?
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    /**
     * Chooses how a finished, scored paper is shown: "rank" or "shanghai_rank" give a level in
     * standard, "score" gives the raw score, and any other value, null included, gives a percent.
     * The value "number" also turns on the student number.
     */
    var sortType: String? = null

    /**
     * When true, the student number is shown even if sortType is not "number".
     */
    var showNumber: Boolean = false

    /**
     * Groups the views of one cell and is stored as that cell's tag.
     */
    inner class ItemViewHolder(
            val itemNameTextView: TextView,
            val itemFinishedTextView: TextView,
            val finishedTimeTextView: TextView,
            val overdueHomework: TextView,
            val checkStatus: TextView,
            val rejectStatus: TextView,
            val rankingTextView: TextView,
            val revisedIcon: TextView,
            val repeatedlyIcon: TextView
    )

    override fun getItem(position: Int): StudentHomeworkPaper {
        return homeworkPaperInfos.get(position)
    }

    override fun getCount(): Int {
        return homeworkPaperInfos.size
    }

    /**
     * Builds the text for the ranking slot: the number followed by a half-size suffix, or a fixed
     * text at 0.65 size when the number is null. For example, "12" renders as 12 with a smaller
     * suffix after it.
     */
    fun formatStudentNumber(studentNumber: String?): SpannableStringBuilder {
        val builder = SpannableStringBuilder()
        if (studentNumber != null) {
            builder.append(SpannableString(studentNumber))
            SpannableString("号").let {
                it.setSpan(RelativeSizeSpan(0.5f), 0, it.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(it)
            }
        } else {
            builder.append(SpannableString("无学号").apply {
                setSpan(RelativeSizeSpan(0.65f), 0, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            })
        }
        return builder
    }

    /**
     * Ids are list positions, so they change whenever the list is replaced or reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val studentHomeworkPaper = homeworkPaperInfos[position]
        val homeworkPaper: HomeworkPaper = studentHomeworkPaper.homeworkPaper

        val layoutRes = R.layout.workathoners_grid_item
        val v = inflater.inflate(layoutRes, null)

        val viewHolder = ItemViewHolder(
                v.findViewById(R.id.workathoner_item_name),
                v.findViewById(R.id.workathoner_item_score),
                v.findViewById(R.id.workathoner_item_finishedTime),
                v.findViewById(R.id.workathoner_item_overdue),
                v.findViewById(R.id.workathoner_item_check_status),
                v.findViewById(R.id.workathoner_item_rejected_status),
                v.findViewById(R.id.workathoner_item_ranking_text),
                v.findViewById(R.id.workathoner_item_revisal),
                v.findViewById(R.id.workathoner_submit_repeatedly)
        )
        v.tag = viewHolder

        // Every paper's studentId must be a key in studentMappings; a missing key throws a
        // NullPointerException here.
        val student = studentMappings[homeworkPaper.studentId]!!
        viewHolder.itemNameTextView.text = student.name
        // The reject badge starts hidden and is shown only for a rejected paper that has no
        // finishedAt.
        viewHolder.rejectStatus.visibility = View.GONE

        if (homeworkPaper.finishedAt != null) {
            // A score is shown only when the paper has one and the courseware allows class scores
            // to be published; otherwise the cell gets a plain completed label.
            if (homeworkPaper.score != null && homework.isAllowClazzPublishedScore) {
                // accuracy is the ratio from ScoreCalculator.calculate turned into a percent with
                // one decimal, rounded half up; a ratio of 0.8765 becomes 87.7.
                val accuracy = ScoreCalculator.calculate(homeworkPaper.score!!, totalScore).multiply(BigDecimal(100)).setScale(1, BigDecimal.ROUND_HALF_UP)

                viewHolder.itemFinishedTextView.textSize = 20.0f
                viewHolder.itemFinishedTextView.text = when (sortType) {
                    "rank", "shanghai_rank" -> SpannableStringBuilder().also {
                        val level = ScoreCalculator.convertScore(accuracy, standard)
                        it.append(ScoreCalculator.displayText(standard, level))
                        it.append(SpannableString(" 等级").apply {
                            setSpan(RelativeSizeSpan(0.5f), 0, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        })
                    }
                    "score" -> SpannableStringBuilder().also {
                        it.append(homeworkPaper.score.toString())
                        it.append(SpannableString(" 分").apply {
                            setSpan(RelativeSizeSpan(0.5f), 0, this.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        })
                    }
                    else ->  {
                        // This branch ignores standard and always uses the percent display.
                        ScoreCalculator.displayText(ScoreType.percent, ScoreCalculator.convertScore(accuracy, ScoreType.percent))
                    }
                }
            } else {
                viewHolder.itemFinishedTextView.textSize = 17.0f
                viewHolder.itemFinishedTextView.text = "已完成"
            }
            // Time spent appears only for papers with finishedAt. Unfinished papers get an empty
            // field if rejected, or the "-:--" placeholder if not.
            viewHolder.finishedTimeTextView.text = DateFormats.formatDuration(homeworkPaper.spentTime)
        } else {
            if (homeworkPaper.isRejected) {
                viewHolder.finishedTimeTextView.text = ""
                viewHolder.rejectStatus.visibility = View.VISIBLE
                viewHolder.itemFinishedTextView.textSize = 17.0f
                viewHolder.itemFinishedTextView.text = "未完成"
            } else {
                viewHolder.finishedTimeTextView.text = "-:--"
                viewHolder.itemFinishedTextView.textSize = 17.0f
                viewHolder.itemFinishedTextView.text = "未完成"
            }
        }

        // The badges follow isFinished, a flag checked apart from the finishedAt test above.
        if (!homeworkPaper.isFinished) {
            viewHolder.overdueHomework.visibility = View.GONE
            viewHolder.checkStatus.visibility = View.GONE
            viewHolder.revisedIcon.visibility = View.GONE
        } else {

            if (homeworkPaper.overdue) {
                viewHolder.overdueHomework.visibility = View.VISIBLE
            } else {
                viewHolder.overdueHomework.visibility = View.GONE
            }
            // An unconfirmed paper shows the check badge and hides the overdue badge even if the
            // line above showed it, so this check must come after the overdue one.
            if (!homeworkPaper.isConfirmed) {
                viewHolder.checkStatus.visibility = View.VISIBLE
                viewHolder.overdueHomework.visibility = View.GONE

            } else {
                viewHolder.checkStatus.visibility = View.GONE

            }

            // revised is compared with true, so a null value counts as not revised.
            if (homeworkPaper.revised != true) {
                viewHolder.revisedIcon.visibility = View.GONE
            } else {
                viewHolder.revisedIcon.visibility = View.VISIBLE
            }
            if (homeworkPaper.submissionCount > 1) {
                viewHolder.repeatedlyIcon.visibility = View.VISIBLE
            } else {
                viewHolder.repeatedlyIcon.visibility = View.GONE
            }

            // A paper with processedCount above zero gets a processing label that replaces any
            // score or label set earlier, so this must stay after the score block.
            if (homeworkPaper.processedCount > 0) {
                viewHolder.itemFinishedTextView.textSize = 17.0f
                viewHolder.itemFinishedTextView.text = "处理中"
            }

        }

        // Taps on unfinished papers do nothing; finished papers pass their HomeworkPaper to
        // itemClickListener, if one is set.
        v.setOnClickListener last@{ v ->
            if (!homeworkPaper.isFinished) {
                return@last
            }

            itemClickListener?.invoke(homeworkPaper)
        }

        // The student number shows when sorting by number or when showNumber is on; otherwise the
        // slot is cleared.
        if (sortType == "number" || showNumber) {
            viewHolder.rankingTextView.text = formatStudentNumber(studentHomeworkPaper.studentshipNumber)
        } else {
            viewHolder.rankingTextView.text = ""
        }

        return v
    }

}
