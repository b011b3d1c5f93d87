/*
 * Builds a centred vertical layout in code: a title, a line with the question count from
 * exam.quiz.questions and the time spent, and a button that finishes the activity.
 */
package com.ll100.leaf.ui.common.testable

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.model.Exam
import com.ll100.leaf.utils.DateFormats
import org.jetbrains.anko.dip

/**
 * Shown after a quiz is submitted: how many questions it had and the time spent (extras "exam"
 * and "time", in seconds).
 */
class ExamResultActivity : BaseActivity3() {
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        // A missing exam extra makes this cast throw, so callers must always pass it.
        val exam = intent.getSerializableExtra("exam") as Exam
        // A missing time reads as 0 seconds.
        val time = intent.getLongExtra("time", 0)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setPadding(dip(32), dip(32), dip(32), dip(32))
        val title = TextView(this)
        title.text = "练习已提交"
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        layout.addView(title)
        val detail = TextView(this)
        // Example: a quiz of 10 questions reads 共 10 题, followed by DateFormats' rendering of
        // time.
        detail.text = "共 ${exam.quiz.questions.size} 题, 用时 ${DateFormats.formatDuration(time)}"
        layout.addView(detail)
        val closeButton = Button(this)
        closeButton.text = "完成"
        closeButton.setOnClickListener { finish() }
        layout.addView(closeButton)
        setContentView(layout)
    }
}
