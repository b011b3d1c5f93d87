/*
 * Shows a student's error-bag records one per page in a swipeable pager and offers actions that
 * build new exams from the same filters. Intent extras supply the heading, subject, semester and
 * optional unit, courseware and category ids before the pager adapter is attached. The adapter's
 * page count comes from a paginated list built from the passed error count, and that list's
 * observer fetches records by offset with the filters. The selected page is written to the session
 * page cache under the given key and restored on open. A "more" popup creates a redo or strengthen
 * exam, which opens the exam screen and closes this one, or opens a print dialog.
 */
package com.ll100.leaf.ui.student_errorbag

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.base.PaginatedList
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.RedoErrorbagQuizzesRequest
import com.ll100.leaf.client.StrengthenQuizzesRequest2
import com.ll100.leaf.client.StudentErrorbagRecordsRequest
import com.ll100.leaf.model.ErrorbagRecord
import com.ll100.leaf.model.Heading
import com.ll100.leaf.model.Semester
import com.ll100.leaf.model.Subject
import com.ll100.leaf.ui.common.testable.ExamMode
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamPrintDialog
import com.ll100.leaf.ui.common.testable.ExamSubmitFragment
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import com.ll100.common.layout.ActivityLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import java.util.ArrayList

@ActivityLayout(R.layout.activity_errorbag_detail)
class RecordPageActivity : BaseActivity3() {
    val titleTextView: TextView by bindView(R.id.error_detail_title)
    val countTextView: TextView by bindView(R.id.error_detail_count)
    val currentNumTextView: TextView by bindView(R.id.error_detail_current_num)
    val viewPager: ScrollControlViewPager by bindView(R.id.error_detail_viewpager)

    /**
     * Created in loadData; the adapter's getCount reads it, so it must be set before the adapter
     * is attached.
     */
    lateinit var errorbagRecordPaginations: PaginatedList<ErrorbagRecord>
    /**
     * Key into the session page cache that stores the last selected page for this record set; it
     * is required from the intent.
     */
    lateinit var pageCachedKey: String
    private var heading: Heading? = null
    lateinit var subject: Subject
    var semester: Semester? = null
    var unitId: Long? = null
    var coursewareId: Long? = null
    var categoryId: Long? = null

    /**
     * Each list holds at most one id, copied from the matching single extra, and stays empty when
     * that extra is absent; every request sends these lists.
     */
    private val unitIds: ArrayList<Long> = arrayListOf()
    private val coursewareIds: ArrayList<Long> = arrayListOf()
    private val categoryIds: ArrayList<Long> = arrayListOf()

    /**
     * A fresh RecordPageFragment is built for each position, and the fragment receives only its
     * position.
     */
    inner class PageAdapter(context: Context, fm: FragmentManager): FragmentStatePagerAdapter(fm) {
        private fun createFragment(position: Int): RecordPageFragment {
            return RecordPageFragment.newInstance(position)
        }

        override fun getItem(position: Int): Fragment {
            return createFragment(position)
        }

        // One page per record, counted from the list's total rather than from records already
        // loaded, so pages can exist before their data arrives.
        override fun getCount(): Int {
            return errorbagRecordPaginations.total
        }
    }

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))

        // Calls the renamed extension below, which forwards the pager to the inherited
        // updateBottomPadding.
        viewPager.updateBottomPadding()

        menuAction("更多", View.OnClickListener {
            showMorePopup()
        })

        // A hard cast, so a missing heading or subject extra throws here; the later optional
        // extras use safe casts and become null instead.
        heading = intent.getSerializableExtra("heading") as Heading
        pageCachedKey = intent.getStringExtra("pageCachedKey")!!
        subject = intent.getSerializableExtra("subject") as Subject
        semester = intent.getSerializableExtra("semester") as? Semester
        unitId = intent.getSerializableExtra("unitId") as? Long
        // A null id adds nothing, leaving that filter list empty.
        unitId?.let { unitIds.add(it) }
        coursewareId = intent.getSerializableExtra("coursewareId") as? Long
        coursewareId?.let { coursewareIds.add(it) }
        categoryId = intent.getSerializableExtra("categoryId") as? Long
        categoryId?.let { categoryIds.add(it) }

        // Defaults to 0 when the extra is missing, which gives a pager with no pages.
        val errorCount = intent.getIntExtra("errorCount", 0)
        countTextView.text = "$errorCount"
        titleTextView.text = heading!!.title
        errorbagRecordPaginations = PaginatedList(50, errorCount)
        // Gets an offset per fetch and shows a progress dialog; the request carries the filter
        // lists and that offset. On the main thread, flatMap waits for the store to prepare
        // formulas for the records, then emits the same list. doFinally closes the dialog on
        // success, error or disposal.
        errorbagRecordPaginations.observer = BiFunction { offset, limit ->
            showProgress("加载中....")
            val request = StudentErrorbagRecordsRequest().apply {
                configureRequest()
                setUnitIds(this@RecordPageActivity.unitIds)
                setCoursewareIds(this@RecordPageActivity.coursewareIds)
                setQuestionCategoryIds(this@RecordPageActivity.categoryIds)
                setOffset(offset)
            }
            executeRequest(request)
                    .observeOn(AndroidSchedulers.mainThread())
                    // emit the loaded records once the store has prepared them
                    .flatMap { records -> this.store.prepareFormulas(records, bridge).map<List<ErrorbagRecord>> { records } }
                    .doFinally { dismissCurrentDialog() }
        }

        // Attached only after errorbagRecordPaginations exists, because getCount reads it
        // immediately.
        viewPager.adapter = PageAdapter(this, supportFragmentManager)

        // Runs before the page listener is added, so restoring the position does not trigger
        // onPageSelected; that is why restorePageFromCache sets the counter text itself.
        restorePageFromCache()

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Saves the position so reopening with the same key returns to this page.
                session.pageCache(pageCachedKey).set(position)
                // Shown 1-based: position 0 displays "1".
                currentNumTextView.text = "${position + 1}"
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })
    }

    private fun restorePageFromCache() {
        // With nothing cached the pager starts at the first page.
        val index = session.pageCache(pageCachedKey).get() ?: 0
        viewPager.currentItem = index
        currentNumTextView.text = "${index + 1}"
    }

    /**
     * Sends a redo request with the subject, heading, semester and filter lists. On success it
     * opens the exam screen in testing mode. On error it only shows an alert.
     */
    private fun createRepeatExam() {
        showProgress("正在创建新试卷...")

        val request = RedoErrorbagQuizzesRequest()
        request.prepare()
        request.setSubject(subject.id)
        request.setHeading(heading)
        request.setSemesterId(semester?.id)
        request.setUnitIds(unitIds)
        request.setCoursewareIds(coursewareIds)
        request.setQuestionCategoryIds(categoryIds)

        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ exam ->
                    val extras = arrayOf(
                        "exam" to exam,
                        "mode" to ExamMode.testing,
                        "subjectCode" to subject.code,
                        "previewFragmentClass" to ExamSubmitFragment::class.java)
                    // Null extras are skipped because bundleOf needs a non-null value;
                    // subject.code is the one that may be absent.
                    val bundle = Bundle()
                    // only extras that have a value are passed on
                    for (extra in extras) {
                        if (extra.second != null) {
                            bundle.putAll(bundleOf(extra.first to extra.second!!))
                        }
                    }
                    // Tells the exam screen to use the bottom slide transition.
                    bundle.putBoolean("intentInBottomOutBottom", true)
                    startActivity(intentFor<ExamPageActivity>().putExtras(bundle))

                    // Slides the exam screen up from the bottom with no exit animation for this
                    // one.
                    overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                    dismissCurrentDialog()
                    // Finishes this screen, so going back from the exam does not return to the
                    // record pages.
                    finish()
                }, { e ->
                    alertError(e)
                })
    }

    /**
     * Same flow as createRepeatExam but builds a strengthen request, whose setters use different
     * names for subject and category ids.
     */
    private fun createStrengthExam() {
        showProgress("正在创建新试卷...")

        val request = StrengthenQuizzesRequest2()
        request.initRequest()
        request.setSubjectId(subject.id)
        request.setHeading(heading)
        request.setSemesterId(semester?.id)
        request.setUnitIds(unitIds)
        request.setCoursewareIds(coursewareIds)
        request.setCategoryIds(categoryIds)

        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ exam ->
                    val extras = arrayOf(
                        "exam" to exam,
                        "mode" to ExamMode.testing,
                        "subjectCode" to subject.code,
                        "previewFragmentClass" to ExamSubmitFragment::class.java)
                    val bundle = Bundle()
                    // only extras that have a value are passed on
                    for (extra in extras) {
                        if (extra.second != null) {
                            bundle.putAll(bundleOf(extra.first to extra.second!!))
                        }
                    }
                    bundle.putBoolean("intentInBottomOutBottom", true)
                    startActivity(intentFor<ExamPageActivity>().putExtras(bundle))

                    overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
                    dismissCurrentDialog()
                    finish()
                }, { e ->
                    alertError(e)
                })
    }

    /**
     * Builds the "more" menu as a focusable popup that closes on an outside touch. While it is
     * showing, the activity window is dimmed to 0.9 alpha with FLAG_DIM_BEHIND, and the dismiss
     * listener undoes both.
     */
    private fun showMorePopup() {
        val popupWindow = PopupWindow(this)
        val contentView = LayoutInflater.from(this).inflate(R.layout.pop_add, null)

        popupWindow.contentView = contentView
        popupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT

        // Fully transparent, so only the inflated layout is visible.
        popupWindow.setBackgroundDrawable(ColorDrawable(0x00000000))

        popupWindow.isFocusable  = true
        popupWindow.isTouchable  = true
        popupWindow.isOutsideTouchable  = true
        val wl = window.attributes
        wl.alpha = 0.9f
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = wl
        popupWindow.setOnDismissListener {
            val wl = window.attributes
            wl.alpha = 1f
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.attributes = wl
        }

        // Anchored under the menu button and shifted 20dp left and up.
        popupWindow.showAsDropDown(menuButton, dip(-20), dip(-20))

        val tvRepeat = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_repeat)
        val tvStrength = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_strength)
        val tvPrint = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_print)
        val printSection = popupWindow.contentView.findViewById<RelativeLayout>(R.id.print_section)
        // The print entry is hidden in the shared layout unless a screen shows it, as this one
        // does.
        printSection.visibility = View.VISIBLE

        tvRepeat.setOnClickListener {
            createRepeatExam()
        }
        tvStrength.setOnClickListener {
            createStrengthExam()
        }
        tvPrint.setOnClickListener {
            // Dismissing first restores the window alpha and dim flag before the print dialog
            // appears.
            popupWindow.dismiss()
            val paperActivity = this@RecordPageActivity
            // The print dialog takes the single optional ids, not the filter lists.
            ExamPrintDialog(paperActivity, semester, unitId, coursewareId, categoryId, heading!!.title).show()
        }
    }

    /**
     * On the JVM the receiver becomes a View parameter, which would give the same signature as the
     * inherited updateBottomPadding(View); the JvmName keeps the two apart.
     */
    @JvmName("updateThisBottomPadding")
    private fun View.updateBottomPadding() = updateBottomPadding(this)

    /**
     * Forwards to the base class so the menu button shows the title and runs the listener.
     */
    private fun menuAction(title: String, listener: View.OnClickListener) = setMenuAction(title, listener)
}
