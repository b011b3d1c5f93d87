/*
 * Loads the class's current schoolbook, hosts a PublishSchoolbookFragment to browse it, and keeps
 * the running courseware selection that is finally returned to the caller. The selection starts
 * from the intent's choseCoursewares and is replaced whenever a textbook screen returns one with
 * either result code. Each new selection is passed down to the fragment so its lists match, and
 * the bottom bar shows its count. Leaving by the button or by back both return RESULT_OK with the
 * current selection.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.TeachershipSchoolbookRequest
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.TeachershipInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * Picks coursewares for a publish from the textbooks of the class's schoolbook
 * (PublishSchoolbookFragment). The textbook screens opened from there hand their selection back
 * with resultCode or choseCoursewaresResultCode; "完成" returns the whole selection.
 */
@ActivityLayout(R.layout.activity_publish_courseware_container)
class PublishCoursewareContainerActivity : BaseActivity3() {

    val selectedTextView: TextView by bindView(R.id.publish_courseware_selected_text)
    val doneButton: MaterialButton by bindView(R.id.publish_courseware_done_button)
    val bottomView: RelativeLayout by bindView(R.id.bottom_submit_layout)

    lateinit var teachershipInfo: TeachershipInfo
    var choseCoursewares = ArrayList<CoursewareSelection>()
    var examMode = false
    private var schoolbookFragment: PublishSchoolbookFragment? = null

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        updateBottomPadding(bottomView)

        // The non-null cast throws when the teachershipInfo extra is missing.
        teachershipInfo = intent.getSerializableExtra("teachershipInfo") as TeachershipInfo
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra("choseCoursewares") as? List<CoursewareSelection>)?.let { choseCoursewares = ArrayList(it) }
        examMode = intent.getBooleanExtra("isExamMode", false)
        updateSelectedText()
        doneButton.setOnClickListener { finishWithSelection() }

        // The class's current schoolbook is where browsing starts; another can be picked there.
        val request = TeachershipSchoolbookRequest()
        request.initRequest()
        request.setTeachership(teachershipInfo.teachership)
        showProgress("加载中...")
        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissCurrentDialog() }
            .subscribe({ schoolbook ->
                val fragment = PublishSchoolbookFragment.newInstance(teachershipInfo.clazz, schoolbook, choseCoursewares,
                    teachershipInfo.teachership.subjectId, examMode)
                // Kept so later results can update it. It stays null if loading fails, and
                // onActivityResult then only updates the count.
                schoolbookFragment = fragment
                supportFragmentManager.beginTransaction()
                    .replace(R.id.publish_courseware_fragment_container, fragment)
                    .commit()
            }, { alertErrorAndFinish(it) })
    }

    private fun updateSelectedText() {
        selectedTextView.text = "已选择 ${choseCoursewares.size} 项"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // requestCode is not checked: any result with either code and non-null data replaces the
        // selection.
        if ((resultCode == Companion.resultCode || resultCode == choseCoursewaresResultCode) && data != null) {
            @Suppress("UNCHECKED_CAST")
            val selection = data.getSerializableExtra("choseCoursewares") as? List<CoursewareSelection> ?: return
            // Replaces the whole selection; nothing is merged with the previous one.
            choseCoursewares = ArrayList(selection)
            updateSelectedText()
            schoolbookFragment?.updateChoseCoursewares(choseCoursewares)
        }
    }

    private fun finishWithSelection() {
        val data = Intent()
        // ArrayList is Serializable, so the list goes as one extra, which PublishMainActivity
        // reads back with getSerializableExtra.
        data.putExtra("choseCoursewares", choseCoursewares)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onBackPressed() {
        // Leaving keeps what was picked, as "完成" does.
        finishWithSelection()
    }

    companion object {
        /**
         * Result codes the textbook screens (unit, grouping, courseware list / unit text) return
         * their selection with.
         */
        val resultCode = 120
        val choseCoursewaresResultCode = 121
    }
}
