/*
 * Shows a test paper's result in a dialog that cannot be cancelled, built from a layout and filled
 * in one pass by show. Its two buttons each dismiss it and then call onFinish. The errorbag button
 * first posts ErrorbagTabRequestedEvent, then calls onFinish. It is shown only when there are
 * wrong questions and the errorbag is available.
 */
package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.TestPaper
import org.greenrobot.eventbus.EventBus
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.utils.ScoreCalculator

/**
 * The result of a submitted test paper: the score out of the total, the accuracy, how many
 * questions were wrong and how many wait for the teacher. Wrong questions can be looked at in the
 * errorbag when the account has it (the same rule as the main screen's errorbag tab).
 */
class ScoreReportDialog(private val context: Context) {

    fun show(homework: Courseware, testPaper: TestPaper, answerSheet: StudentHomework, account: Account, onFinish: () -> Unit) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_score_report, null)
        // Not cancellable, so onFinish runs only through one of the buttons.
        val dialog = AlertDialog.Builder(context).setView(view).setCancelable(false).create()

        view.findViewById<TextView>(R.id.score_report_title).text = homework.coursewareName
        // A score of 85.50 shows as "85.5 分".
        view.findViewById<TextView>(R.id.score_report_score).text = "${answerSheet.score.stripTrailingZeros().toPlainString()} 分"
        // Falls back to the answer sheet's total when the paper gives none.
        val totalScore = testPaper.totalScore ?: answerSheet.totalScore.stripTrailingZeros().toPlainString()
        view.findViewById<TextView>(R.id.score_report_total_score).text = "满分 $totalScore 分"
        // The accuracy runs 0–100.
        val accuracy = ScoreCalculator.convertScore(answerSheet.accuracy, ScoreType.percent).first
        view.findViewById<TextView>(R.id.score_report_accuracy).text = "正确率 $accuracy%"

        val wrongCount = answerSheet.wrongQuestionIds().size
        view.findViewById<TextView>(R.id.score_report_wrong_count).text = "错题 $wrongCount 道"

        val pendingView = view.findViewById<TextView>(R.id.score_report_pending_count)
        // The pending line is set only when some answers wait; otherwise it keeps the layout's
        // visibility.
        if (answerSheet.pendingQuestionsCount > 0) {
            pendingView.visibility = View.VISIBLE
            pendingView.text = "${answerSheet.pendingQuestionsCount} 道题等待老师批改"
        }

        val errorbagButton = view.findViewById<Button>(R.id.score_report_errorbag_button)
        // A null from allowPersonalPurchase counts as false, so only an unexpired membership
        // unlocks it then.
        val errorbagAvailable = account.allowPersonalPurchase() == true || !account.isMemberExpired
        if (wrongCount > 0 && errorbagAvailable) {
            errorbagButton.setOnClickListener {
                dialog.dismiss()
                // The event is posted before onFinish runs.
                EventBus.getDefault().post(ErrorbagTabRequestedEvent())
                onFinish()
            }
        } else {
            errorbagButton.visibility = View.GONE
        }

        view.findViewById<Button>(R.id.score_report_confirm_button).setOnClickListener {
            dialog.dismiss()
            onFinish()
        }
        dialog.show()
    }
}
