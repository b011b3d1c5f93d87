/*
 * Lets a teacher choose which students' answer sheets to return, starting from a selection passed
 * in and handing the edited selection back to the caller. loadData reads the students, papers,
 * answer sheets and current selection from intent extras, sorts the papers by score and binds them
 * to SelectAnswerSheetAdapter. Tapping a row toggles that paper's answer sheet in
 * selectedAnswerSheets, and the count label shows the new total. The submit button returns the
 * list in a RESULT_OK intent and finishes.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.utils.CompositeComparator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.math.BigDecimal
import java.util.Collections
import com.ll100.common.layout.ActivityLayout
import kotterknife.bindView

@ActivityLayout(R.layout.activity_reject_select_answer_sheets)
class RejectSelectAnswerSheetsActivity : BaseActivity3() {
    val recyclerView: RecyclerView by bindView(R.id.list)
    val selectedSheetText: TextView by bindView(R.id.selected_sheet_text)
    val countTextView: TextView by bindView(R.id.selected_sheet_text)
    val submitButton: MaterialButton by bindView(R.id.student_selected_button)
    val bottomView: RelativeLayout by bindView(R.id.bottom_submit_layout)
    private var studentMapping: MutableMap<Long, Student> = hashMapOf()
    var homeworkPapers = arrayListOf<HomeworkPaper>()
    var answerSheets = arrayListOf<StudentHomework>()
    /**
     * The working selection; this one list object is shared with the adapter as checkedAnswers and
     * returned on submit.
     */
    var selectedAnswerSheets = arrayListOf<StudentHomework>()
    lateinit var homeworkPapersRecycleAdapter: SelectAnswerSheetAdapter

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setActionBarTitle("选择作业")
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        bottomView.setOnApplyWindowInsetsListener(BottomInsetListener)

        // Unchecked casts: an extra that is missing or of another type throws here, and the screen
        // cannot load.
        studentMapping = intent.getSerializableExtra("studentMapping") as MutableMap<Long, Student>
        homeworkPapers = intent.getSerializableExtra("homeworkPapers") as ArrayList<HomeworkPaper>
        answerSheets = intent.getSerializableExtra("answerSheets") as ArrayList<StudentHomework>
        selectedAnswerSheets = intent.getSerializableExtra("selectedAnswerSheets") as ArrayList<StudentHomework>
        // The sort must come before initAdapter, since the adapter is built on this same list and
        // click positions index into it.
        Collections.sort(homeworkPapers, CompositeComparator(ScoreComparator()))
        initAdapter()

        submitButton.setOnClickListener {
            submitSelection()
        }
        updateCountText()
    }

    fun initAdapter() {
        homeworkPapersRecycleAdapter = SelectAnswerSheetAdapter(homeworkPapers)
        homeworkPapersRecycleAdapter.answers = answerSheets
        homeworkPapersRecycleAdapter.students = studentMapping
        homeworkPapersRecycleAdapter.checkedAnswers = selectedAnswerSheets

        recyclerView.adapter = homeworkPapersRecycleAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        homeworkPapersRecycleAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Using position as an index here relies on the adapter rows matching
                // homeworkPapers one to one.
                val homeworkPaper = homeworkPapers[position]
                // Only the first answer sheet with a matching homeworkPaperId is toggled; a paper
                // with no sheet gives null, and the tap does nothing.
                val answerSheet = answerSheets.firstOrNull {
                    it.homeworkPaperId == homeworkPaper.id
                }

                if (answerSheet != null && !homeworkPaper.isRejected) {
                    // contains and remove go by StudentHomework equality, so sheets passed in as
                    // the selection must compare equal to those in answerSheets to be unticked.
                    if (selectedAnswerSheets.contains(answerSheet)) {
                        selectedAnswerSheets.remove(answerSheet)
                    } else {
                        selectedAnswerSheets.add(answerSheet)
                    }
                    updateCountText()
                    homeworkPapersRecycleAdapter.checkedAnswers = selectedAnswerSheets
                    homeworkPapersRecycleAdapter.notifyDataSetChanged()
                }
            }
        })
    }

    fun updateCountText() {
        countTextView.text = "共选择 ${selectedAnswerSheets.size} 人"
    }

    /**
     * The list goes back under the "selectedAnswerSheets" key, which RejectWorkathonActivity reads
     * in onActivityResult.
     */
    fun submitSelection() {
        val intent = Intent()
        intent.putExtra("selectedAnswerSheets", selectedAnswerSheets)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    internal object BottomInsetListener : View.OnApplyWindowInsetsListener {
        override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
            // The bottom bar gets the window's bottom inset as padding, so a 48px inset gives 48px
            // padding, while the other paddings stay the same; the insets are returned unchanged.
            val bottomInset = insets.systemWindowInsetBottom
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, bottomInset)
            return insets
        }
    }

    inner class ScoreComparator : Comparator<HomeworkPaper> {
        override fun compare(h1: HomeworkPaper, h2: HomeworkPaper): Int {
            // Sorts by score from low to high, with a missing score counted as 10000 so it falls
            // after normal scores: 80, null, 95 compare as 80, 95, 10000.
            return (h1.score ?: BigDecimal("10000")).compareTo(h2.score ?: BigDecimal("10000"))
        }
    }
}
