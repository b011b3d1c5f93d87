/*
 * A confirm dialog: the positive button runs export, which builds a StudentExportationRequest from
 * the chosen filters, runs it through the activity behind a progress dialog, and reports success
 * or the error in an alert. The negative button only closes the dialog.
 */
package com.ll100.leaf.ui.common.testable

import androidx.appcompat.app.AlertDialog
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.StudentExportationRequest
import com.ll100.leaf.model.Semester
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Asks the server to make a printable file of the wrong questions chosen on the error-bag page
 * (semester, unit, courseware and category filters).
 */
class ExamPrintDialog(
    private val activity: BaseActivity3,
    private val semester: Semester?,
    private val unitId: Long?,
    private val coursewareId: Long?,
    private val categoryId: Long?,
    title: String
) : AlertDialog(activity) {
    init {
        setTitle("打印错题")
        setMessage("将「$title」的错题生成打印文件?")
        setButton(BUTTON_POSITIVE, "生成") { _, _ -> export() }
        setButton(BUTTON_NEGATIVE, "取消") { _, _ -> }
    }

    private fun export() {
        val request = StudentExportationRequest()
        request.configureRequest()
        request.setSemesterId(semester)
        request.setUnitId(unitId)
        request.setCoursewareId(coursewareId)
        request.setQuestionCategoryId(categoryId)
        activity.showProgress("正在生成打印文件...")
        // The progress dialog is dismissed on both outcomes; the subscription goes into the
        // activity's disposables, since this dialog is already closed once its button is tapped.
        activity.disposables.add(activity.executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                activity.dismissCurrentDialog()
                activity.alertDialog("打印文件已生成, 请在电脑上登录后下载打印")
            }, {
                activity.dismissCurrentDialog()
                activity.alertError(it)
            }))
    }
}
