/*
 * Lets the user choose error-bag questions by unit, courseware or category on three tabs, then
 * sends the chosen IDs to the server to build an exam. loadData reads the subject, semester, type
 * and starting tab from the intent extras. It then builds the three list fragments and wires them
 * to the ViewPager and tab strip. The toolbar menu action calls createRedoExam when type is "redo"
 * and createNewExam otherwise. Both check the ID list that matches tag, send a request, and on
 * success open ExamPageActivity and finish this screen.
 */
package com.ll100.leaf.ui.student_errorbag

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ll100.common.layout.ActivityLayout
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.RedoErrorbagQuizzesRequest
import com.ll100.leaf.client.StrengthenQuizzesRequest2
import com.ll100.leaf.model.Semester
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.common.testable.ExamMode
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamSubmitFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor

@ActivityLayout(R.layout.activity_errorbag_selection_container)
class SelectQuestionContainerActivity : BaseActivity3() {
    /**
     * Compared with "redo" in the menu action to choose the request kind, and passed to each list
     * fragment.
     */
    lateinit var type: String
    lateinit var subject: Subject
    /**
     * Optional; the request gets its id, or null when no semester was supplied.
     */
    private var semester: Semester? = null
    val dividerView by bindView<View>(R.id.divider_view)
    val tabLayout by bindView<TabLayout>(R.id.errorbag_tab_layout)
    val viewPager by bindView<ViewPager>(R.id.errorbag_viewpager)

    lateinit var unitListFragment: UnitListFragment
    lateinit var coursewareListFragment: CoursewareListFragment
    lateinit var categoryListFragment: CategoryListFragment
    /**
     * Index of the tab shown first, read from the extras and defaulting to 0.
     */
    private var currentPosition = 0
    /**
     * Chooses which ID list is checked and sent on submit, so it must be assigned before the menu
     * action fires; reading a lateinit before assignment throws.
     */
    lateinit var tag: QuestionSource
    enum class QuestionSource {
        unit,
        courseware,
        category
    }

    /**
     * At submit time only the list that matches tag is checked and sent; the other two are
     * ignored.
     */
    val unitIds: MutableList<Long> = mutableListOf()
    val coursewareIds: MutableList<Long> = mutableListOf()
    val categoryIds: MutableList<Long> = mutableListOf()
    /**
     * Maps pager positions 0, 1 and 2 to the unit, courseware and category fragments; the titles
     * array also sets the page count at 3.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {
        private val titles = arrayOf(
            "同步",
            "综合",
            "题型"
        )
        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        // Returns the instances created in loadData, so those must exist before the adapter is
        // attached; any position other than 0 or 1 gets the category fragment.
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> unitListFragment
                1 -> coursewareListFragment
                else -> categoryListFragment
            }

        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun saveState(): Parcelable? {
            return null
        }

    }
    @SuppressLint("CheckResult")
    private fun createRedoExam() {
        // Each guard stops only when the empty list belongs to the current tag; for example, tag
        // courseware with an empty unitIds still goes ahead.
        if (unitIds.isEmpty() && tag == QuestionSource.unit) {
            showMessage("尚未选择题目")
            return
        }

        if (coursewareIds.isEmpty() && tag == QuestionSource.courseware) {
            showMessage("尚未选择题目")
            return
        }

        if (categoryIds.isEmpty() && tag == QuestionSource.category) {
            showMessage("尚未选择题目")
            return
        }
        // This progress dialog is closed by dismissCurrentDialog only on success; the error path
        // calls alertError instead.
        showProgress("正在创建新试卷...")
        val request = RedoErrorbagQuizzesRequest()
        request.prepare()
        request.setSubject(subject.id)
        request.setHeading(null)
        request.setSemesterId(semester?.id)
        // Unit sends unit IDs, courseware sends courseware IDs, and any other tag falls through to
        // category IDs.
        if (tag == QuestionSource.unit) {
            request.setUnitIds(unitIds)
        }else{
            if (tag == QuestionSource.courseware){
                request.setCoursewareIds(coursewareIds)
            }else{
                request.setQuestionCategoryIds(categoryIds)
            }
        }
        // Results are observed on the main thread because the success handler starts an activity
        // and changes the UI.
        executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({ exam ->
            val params = arrayOf<Pair<String, Any?>>(
                "exam" to exam,
                "mode" to ExamMode.testing,
                "subjectCode" to subject.code,
                "previewFragmentClass" to ExamSubmitFragment::class.java
            )
            // Only non-null values go into the extras
            val bundle = Bundle()
            params.forEach {
                if (it.second != null) {
                    // The null check above makes the !! hold; if subject.code were null, that key
                    // would be left out rather than stored as null.
                    bundle.putAll(bundleOf(it.first to it.second!!))
                }
            }
            bundle.putBoolean("intentInBottomOutBottom", true)
            startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
            // Zero means this activity plays no exit animation while the exam slides in from the
            // bottom.
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            dismissCurrentDialog()
            // Finishing removes this screen from the back stack, so going back from the exam skips
            // the selection step.
            finish()
        }, {
            alertError(it)
        })
    }
    /**
     * Follows the same checks and launch steps as createRedoExam, but builds
     * StrengthenQuizzesRequest2, which has its own init call and setter names.
     */
    @SuppressLint("CheckResult")
    private fun createNewExam() {
        if (unitIds.isEmpty() && tag == QuestionSource.unit) {
            showMessage("尚未选择题目")
            return
        }

        if (coursewareIds.isEmpty() && tag == QuestionSource.courseware) {
            showMessage("尚未选择题目")
            return
        }
        if (categoryIds.isEmpty() && tag == QuestionSource.category) {
            showMessage("尚未选择题目")
            return
        }
        showProgress("正在创建新试卷...")
        val request = StrengthenQuizzesRequest2()
        request.initRequest()
        request.setSubjectId(subject.id)
        request.setHeading(null)
        request.setSemesterId(semester?.id)
        if (tag == QuestionSource.unit) {
            request.setUnitIds(unitIds)
        }else{
            if (tag == QuestionSource.courseware){
                request.setCoursewareIds(coursewareIds)
            }else{
                request.setCategoryIds(categoryIds)
            }
        }
        executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({ exam ->
            val params = arrayOf<Pair<String, Any?>>(
                "exam" to exam,
                "mode" to ExamMode.testing,
                "subjectCode" to subject.code,
                "previewFragmentClass" to ExamSubmitFragment::class.java
            )
            // Only non-null values go into the extras
            val bundle = Bundle()
            params.forEach {
                if (it.second != null) {
                    bundle.putAll(bundleOf(it.first to it.second!!))
                }
            }
            bundle.putBoolean("intentInBottomOutBottom", true)
            startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            dismissCurrentDialog()
            finish()
        }, {
            alertError(it)
        })
    }
    /**
     * The extras must hold "type" and "subject"; a missing value fails at the !! or the cast.
     * "semester" uses a safe cast, so a missing or mismatched value becomes null.
     */
    override fun loadData(savedInstanceState: Bundle?) {
        intent.extras!!.run {
            type = getString("type")!!
            currentPosition = getInt("currentPosition", 0)
            semester = getSerializable("semester") as? Semester
            subject = getSerializable("subject") as Subject
            val menuString = getString("menuString") ?: "开始强化"

            super.setStatusBarColor(ContextCompat.getColor(this@SelectQuestionContainerActivity, R.color.default_background_color))
            super.setupToolbar()
            super.setActionBarTitle("选择题目")

            // The fragments are created before the adapter is set, because getItem returns these
            // lateinit fields.
            unitListFragment = UnitListFragment.newInstance(type, semester, subject)
            coursewareListFragment = CoursewareListFragment.newInstance(type, semester, subject)
            categoryListFragment = CategoryListFragment.newInstance(type, semester, subject)

            viewPager.adapter = SectionsPagerAdapter(supportFragmentManager)
            tabLayout.setupWithViewPager(viewPager)
            // Called after setupWithViewPager, so the tab strip highlights the starting page.
            viewPager.setCurrentItem(currentPosition)

            // Pads the pager's bottom by the system window bottom inset so list content is not
            // hidden under the navigation bar; the insets are returned unchanged.
            window.decorView.setOnApplyWindowInsetsListener { v, insets ->
                viewPager.updatePadding(bottom = insets.systemWindowInsetBottom)
                insets
            }
            // The menu label comes from the extras, and type decides which exam-creation path
            // runs.
            super.setMenuAction(menuString) {
                if (type == "redo") {
                    createRedoExam()
                } else {
                    createNewExam()
                }
            }
        }
    }
}
