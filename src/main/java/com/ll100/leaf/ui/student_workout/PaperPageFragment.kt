/*
 * Builds the answer card of a test-paper homework. create packs the data into the arguments, and
 * setupViews reads it back. setupViews keeps the question entries, groups them by partition, and
 * inflates one section per group, each with a six-column grid. EntryAdapter numbers and colours
 * each question from the student's answer inputs. A tap calls the callback given to
 * setOnEntrySelected, which does nothing until one is set.
 */
package com.ll100.leaf.ui.student_workout

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.EntryType
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.model.WorkathonHead
import com.ll100.leaf.ui.common.BaseFragment
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

/**
 * The answer card of a test-paper homework: the paper's questions by partition (only the
 * homework's partition when it has one), each coloured by the state of the student's answers, and
 * a tap on one reports its entry id.
 */
@ActivityLayout(R.layout.fragment_paper_page)
class PaperPageFragment : BaseFragment() {
    val partitionsLayout: LinearLayout by bindView(R.id.paper_page_partitions)

    /**
     * Null when there is no answer sheet; then every question shows the secondary text colour.
     */
    private var answerSheet: StudentHomework? = null
    lateinit var homework: Courseware
    lateinit var testPaperInfo: TestPaperInfo
    /**
     * A no-op until setOnEntrySelected is called.
     */
    private var onEntrySelected: (Long) -> Unit = {}

    companion object factory {
        /**
         * Values go into a Bundle, so each one must be Serializable.
         */
        fun create(answerSheet: StudentHomework?, homework: Courseware, workathon: WorkathonHead, homeworkPaper: HomeworkPaper?, testPaperInfo: TestPaperInfo): PaperPageFragment {
            val fragment = PaperPageFragment()
            fragment.arguments = bundleOf(
                    "answerSheet" to answerSheet,
                    "homework" to homework,
                    "workathon" to workathon,
                    "homeworkPaper" to homeworkPaper,
                    "testPaperInfo" to testPaperInfo
            )
            return fragment
        }
    }

    fun setOnEntrySelected(onEntrySelected: (Long) -> Unit) {
        this.onEntrySelected = onEntrySelected
    }

    override fun setupViews() {
        // Throws when the fragment was not made through create.
        val arguments = requireArguments()
        answerSheet = arguments.getSerializable("answerSheet") as StudentHomework?
        homework = arguments.getSerializable("homework") as Courseware
        testPaperInfo = arguments.getSerializable("testPaperInfo") as TestPaperInfo

        // Partition id 7 keeps only the questions of partition 7; a null id keeps every question
        // of the paper.
        val partitionId = homework.testPaperPartitionId
        val entries = testPaperInfo.testPaperEntries.filter {
            it.type == EntryType.question && (partitionId == null || it.partitionId == partitionId)
        }

        // Cleared first, so a second setupViews does not duplicate the sections.
        partitionsLayout.removeAllViews()
        val inflater = LayoutInflater.from(userBaseActivity)
        // groupBy keeps the order in which each partition first appears.
        entries.groupBy { it.partitionId }.forEach { (id, partitionEntries) ->
            val view = inflater.inflate(R.layout.item_paper_partition, partitionsLayout, false)
            val nameTextView = view.findViewById<TextView>(R.id.paper_partition_name)
            val name = testPaperInfo.testPaper.partitions.find { it.id == id }?.name
            // No matching partition (for example a null partition id) hides the heading instead of
            // showing an empty name.
            if (name == null) {
                nameTextView.visibility = View.GONE
            } else {
                nameTextView.text = name
            }
            val recyclerView = view.findViewById<RecyclerView>(R.id.paper_partition_entries)
            recyclerView.layoutManager = GridLayoutManager(userBaseActivity, 6)
            // The full filtered list is passed so numbering runs across partitions, not from 1 in
            // each one.
            recyclerView.adapter = EntryAdapter(partitionEntries, entries)
            partitionsLayout.addView(view)
        }
    }

    /**
     * Wrong when any answer is wrong, correct when all are, waiting when any waits for checking,
     * otherwise not answered.
     */
    private fun colorOf(entry: TestPaperEntry): Int {
        // Answers [correct, wrong] give wrong; [correct, pending] give warning; [correct, correct]
        // give correct; a state matched by no branch stays grey.
        val inputs = answerSheet?.answerInputs?.filter { it.questionId == entry.questionId } ?: listOf()
        val color = when {
            inputs.isEmpty() -> R.color.text_secondary_color
            inputs.any { it.state == AnswerState.wrong } -> R.color.paper_wrong
            inputs.all { it.state == AnswerState.correct } -> R.color.paper_correct
            inputs.any { it.state == AnswerState.pending || it.state == AnswerState.processed } -> R.color.paper_warning
            else -> R.color.text_secondary_color
        }
        // Turns the colour resource into the actual colour value.
        return ContextCompat.getColor(userBaseActivity, color)
    }

    inner class EntryAdapter(entries: List<TestPaperEntry>, private val allEntries: List<TestPaperEntry>) :
            BaseQuickAdapter<TestPaperEntry, BaseViewHolder>(R.layout.item_paper_entry, entries) {
        override fun convert(holder: BaseViewHolder, entry: TestPaperEntry) {
            val numberTextView = holder.itemView.findViewById<TextView>(R.id.paper_entry_number)
            // Without a question number, the fallback is the position among all filtered entries,
            // so the third question on the card shows "3" even in the second partition.
            numberTextView.text = entry.questionNo ?: "${allEntries.indexOf(entry) + 1}"
            // A new oval is made on each bind, so recycled views never share one background.
            numberTextView.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(colorOf(entry))
            }
            // Reports the entry id, not the question id.
            holder.itemView.setOnClickListener { onEntrySelected(entry.id) }
        }
    }
}
