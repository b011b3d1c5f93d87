/*
 * Shows a courseware's details in a full-width alert dialog: its title, the owning schoolbook's
 * full name, the textbook name and the code. The question count and total score are shown only
 * when the courseware is a test paper. onCreate sets the layout, wires the dismiss button and
 * fills the views through bindData. show() then widens the window after it has been shown.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ll100.bang_speak.R.id as Ids
import com.ll100.bang_speak.R.layout as Layouts
import kotterknife.bindView
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.TestPaper

class TestableDetailDialog(
    context: Context,
    private val courseware: Courseware2,
    private val owner: Schoolbook?
) : AlertDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(Layouts.dialog_testable_detail)
        dismissButton.setOnClickListener { dismiss() }
        // Must run after setContentView, because the bound views are looked up in that content.
        bindData()
    }

    fun bindData() {
        // Both rows start hidden, so only the test-paper branch reveals them.
        questionCountLayout.visibility = View.GONE
        totalScoreLayout.visibility = View.GONE
        courseTitleLayout.visibility = View.VISIBLE

        coursewareTitle.text = courseware.name
        // A null owner passes null to setText, which leaves the field empty.
        volumeNameTextView.text = owner?.fullname
        textbookSeriesTextView.text = courseware.textbookName
        coursewareCodeTextView.text = courseware.code

        if (courseware.isTestPaper) {
            // The cast depends on isTestPaper being true only for TestPaper instances; any other
            // type throws ClassCastException here.
            val testPaper = courseware as TestPaper
            questionCountLayout.visibility = View.VISIBLE
            totalScoreLayout.visibility = View.VISIBLE

            totalScoreTextView.text = testPaper.totalScore
            // Converted to a String because setText with an Int would be read as a string resource
            // id.
            questionCountTextView.text = testPaper.questionsCount.toString()
        } else {
            totalScoreTextView.visibility = View.GONE
            questionCountTextView.visibility = View.GONE
        }
    }

    override fun show() {
        // The size is set after super.show() so it overrides the window size the dialog was shown
        // with: full width, with height wrapping the content.
        super.show()
        var width = WindowManager.LayoutParams.MATCH_PARENT
        var height = WindowManager.LayoutParams.WRAP_CONTENT

        val dialogWindow = window
        val lp = dialogWindow!!.attributes
        lp.width = width
        lp.height = height
        window!!.attributes = lp
    }

    val volumeNameTextView: TextView by bindView(Ids.homework_detail_series_volume_name)
    val textbookSeriesTextView: TextView by bindView(Ids.homework_detail_textbook_series)
    val questionCountTextView: TextView by bindView(Ids.homework_detail_question_count)
    val totalScoreTextView: TextView by bindView(Ids.homework_detail_total_score)
    val dismissButton: Button by bindView(Ids.homework_detail_dismiss)

    val questionCountLayout: LinearLayout by bindView(Ids.homework_detail_question_count_layout)
    val totalScoreLayout: LinearLayout by bindView(Ids.homework_detail_total_score_layout)
    val courseTitleLayout: LinearLayout by bindView(Ids.homework_detail_courseware_layout)
    val coursewareTitle: TextView by bindView(Ids.homework_detail_courseware_title)
    val coursewareCodeTextView: TextView by bindView(Ids.homework_detail_courseware_code)
}
