/*
 * Binds each cart courseware to a list row and wires two ways to act on it: a row tap opens an
 * assign-or-preview dialog, and the more icon opens a popup menu to delete, toggle sharing or
 * assign. Preview of a TestPaper fires two token-keyed requests and opens the paper page only when
 * both succeed; a Reference is handed over through a bucket. Delete and share changes both pass
 * through showConfirmDialog, show a progress dialog and dismiss it in doFinally. A successful
 * delete posts a refresh event through RefreshEventSender, while a share toggle rewrites the
 * item's shared flag in place.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.TeacherTestPaperInfoRequest
import com.ll100.leaf.client.TeacherTestPaperInterpretationRequest
import com.ll100.leaf.client.TestPaperDelete
import com.ll100.leaf.client.TestPaperUpdate
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Reference
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.common.testable.ExamMode
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.utils.DateFormats

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import org.jetbrains.anko.intentFor

import java.io.Serializable

/**
 * account decides which popup entries are visible, and teachership supplies the subjectId passed
 * to ClazzListActivity when assigning.
 */
class CoursewareCartAdapter(coursewares: List<Courseware2>, val userBaseActivity: BaseActivity3,
                            private val account: Account, val teachership: Teachership) : BaseQuickAdapter<Courseware2, BaseViewHolder>(R.layout.cart_testpaper_list_item, coursewares) {

    /**
     * The request is keyed by the courseware's token, the same key loadTestPaperInfo uses, so both
     * results describe the same paper.
     */
    private fun loadInterpretation(courseware: Courseware2): Observable<Interpretation> {
        return this.userBaseActivity.executeRequest(TeacherTestPaperInterpretationRequest().apply { configureRequest() }.apply { setToken(courseware.token) })
    }

    /**
     * The two type checks are separate ifs, not if/else. A courseware that is neither a
     * Reference nor a TestPaper opens nothing. A media item goes to ReferenceActivity through a
     * bucket rather than intent extras.
     */
    private fun openCourseware(courseware: Courseware2) {
        if (courseware is Reference) {
            // The intent extras come from toPairs() on the new bucket, so the reference must be
            // put in before the activity is started.
            userBaseActivity.bucketManager.create().apply {
                put("reference", courseware)
                userBaseActivity.startActivity(userBaseActivity.intentFor<ReferenceActivity>(*toPairs()))
            }
        }
        if (courseware is TestPaper) {
            userBaseActivity.showProgress("正在加载数据")
            // zip emits only after both requests succeed; if either fails, the error consumer runs
            // and no page opens. The combiner returns an empty string only because zip needs a
            // value to pass on.
            Observable.zip(loadInterpretation(courseware), loadTestPaperInfo(courseware), BiFunction<Interpretation, TestPaperInfo, Any> { interpretation, testPaperInfo ->
                userBaseActivity.startActivity(userBaseActivity.intentFor<TestPaperPageActivity>("testPaperInfo" to testPaperInfo, "mode" to ExamMode.preview, "interpretation" to interpretation))
                ""
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Any> { _ ->
                userBaseActivity.dismissCurrentDialog()
            }, Consumer<Throwable> { error ->
                userBaseActivity.alertError(error)
            })
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through a button. The action is given to
     * ConfirmClickListener for the positive button.
     */
    fun showConfirmDialog(title: String, action: () -> (Unit)) {
        userBaseActivity.let {
            val builder = AlertDialog.Builder(it)
            builder.setCancelable(false)
            builder.setMessage(title)
            builder.setPositiveButton("确定", ConfirmClickListener(action))
            builder.setNegativeButton("取消", CancelClickListener)
            builder.show()
        }
    }

    /**
     * Runs for every bound row; both listeners are set again each time, so a recycled view acts on
     * the courseware it now shows.
     */
    override fun convert(holder: BaseViewHolder, courseware: Courseware2) {
        holder.itemView.let {
            val title = it.findViewById<TextView>(R.id.title)
            title.text = courseware.name
            val publisherNameTextView = it.findViewById<TextView>(R.id.publisher_name)
            val testpaperGradeNameTextView = it.findViewById<TextView>(R.id.testpaper_grade_name)
            // A null grouping shows as 未知.
            testpaperGradeNameTextView.text = courseware.grouping ?: "未知"
            val publisherCountTextView = it.findViewById<TextView>(R.id.publisher_count)
            // A test paper with 20 questions and a total score of 100 shows "20题 (100分)"; any
            // other courseware is labelled as reading material.
            if (courseware is TestPaper) {
                publisherCountTextView.text = "${courseware.questionsCount}题 (${courseware.totalScore}分)"
                publisherNameTextView.text = "组卷人: ${courseware.creatorName ?: "未知"}"
            } else {
                publisherCountTextView.text = "阅读课件"
                publisherNameTextView.text = "创建人: ${courseware.creatorName ?: "未知"}"
            }
            val publisherTimeTextView = it.findViewById<TextView>(R.id.publisher_time)
            // createdAt is formatted with DateFormats.datePattern; null falls back to 未知.
            if (courseware.createdAt != null) {
                publisherTimeTextView.text = "创建时间: " + DateFormats.formatDate(courseware.createdAt!!, DateFormats.datePattern)
            } else {
                publisherTimeTextView.text = "创建时间: 未知"
            }

            val moreEventView = it.findViewById<ImageView>(R.id.more_event)
            // Inside this lambda, it is the clicked icon, which becomes the popup's anchor.
            moreEventView.setOnClickListener({ showMoreMenu(it, courseware) })
            it.setOnClickListener(CoursewareMoreClickListener(courseware))
        }
    }

    /**
     * Keeps the row's courseware so the nested inner ChoiceClickListener can read it when a choice
     * is made.
     */
    inner class CoursewareMoreClickListener(private val courseware: Courseware2) : View.OnClickListener {
        override fun onClick(view: View) {
            userBaseActivity.let {
                val builder = AlertDialog.Builder(it)
                // The item order fixes the indices ChoiceClickListener tests: 0 assigns, 1
                // previews.
                builder.setItems(arrayOf("布置作业", "预览课件"), ChoiceClickListener())
                builder.show()
            }
        }

        inner class ChoiceClickListener : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                // 0: assign as homework, otherwise preview the courseware
                if (i == 0) {
                    // A single selection with only the suggested schoolbook filled in. The list is
                    // cast to Serializable so intentFor can store it as an extra.
                    val choseCoursewares = listOf(CoursewareSelection(courseware, null, courseware.suggestedSchoolbookId, null))
                    val subjectId = teachership.subjectId
                    userBaseActivity.startActivity(userBaseActivity.intentFor<ClazzListActivity>("choseCoursewares" to choseCoursewares as Serializable, "subjectId" to subjectId))
                } else {
                    openCourseware(courseware)
                }
            }
        }
    }

    /**
     * The menu is built anew on every open, so the share title follows the current shared flag,
     * including after a toggle has updated it in place.
     */
    fun showMoreMenu(it: View, courseware: Courseware2) {
        val popupMenu = PopupMenu(mContext, it)
        popupMenu.menuInflater.inflate(R.menu.cart_more_event_owner, popupMenu.menu)
        val publishItem = popupMenu.menu.findItem(R.id.cart_public)
        if (courseware.shared) {
            publishItem.setTitle("取消公开组题")
        } else {
            publishItem.setTitle("公开组题")
        }
        // Only the creator may publish or remove the courseware
        if (account.id != courseware.creatorId) {
            // Only the share and remove entries are hidden; cart_publish stays visible to every
            // account.
            popupMenu.menu.findItem(R.id.cart_public).setVisible(false)
            popupMenu.menu.findItem(R.id.cart_remove).setVisible(false)
        }
        popupMenu.show()
        popupMenu.setOnMenuItemClickListener {
            if (it.itemId == R.id.cart_remove) {
                showConfirmDialog("是否删除组题") {
                    userBaseActivity.showProgress("正在删除, 请稍后...")
                    // The result goes to RefreshEventSender, which posts CartRefreshEvent; the row
                    // itself is not removed here.
                    userBaseActivity.executeRequest(TestPaperDelete().apply {
                        submit()
                        setTestPaperId(courseware)
                    }).observeOn(AndroidSchedulers.mainThread()).doFinally(Action {
                        userBaseActivity.dismissCurrentDialog()
                    }).subscribe(RefreshEventSender, Consumer<Throwable> { error ->
                        userBaseActivity.alertError(error)
                    })
                }
            } else if (it.itemId == R.id.cart_public) {
                // isPush only picks the prompt; the request sends the negation of shared as read
                // once the user confirms.
                val isPush = !courseware.shared
                showConfirmDialog(if (isPush) "是否公开组题" else "是否取消公开组题") {
                    userBaseActivity.showProgress("正在处理, 请稍后...")
                    // On success, shared is copied from the returned TestPaper rather than flipped
                    // locally.
                    userBaseActivity.executeRequest(TestPaperUpdate().apply {
                        configurePatch()
                        setCourseware(courseware)
                        setShared(!courseware.shared)
                    }).observeOn(AndroidSchedulers.mainThread()).doFinally(Action {
                        userBaseActivity.dismissCurrentDialog()
                    }).subscribe(Consumer<TestPaper> { testPaper ->
                        courseware.shared = testPaper.shared
                    }, Consumer<Throwable> { error ->
                        userBaseActivity.alertError(error)
                    })
                }
            } else if (it.itemId == R.id.cart_publish) {
                // This is the same hand-off as the assign choice in the row dialog.
                val choseCoursewares = listOf(CoursewareSelection(courseware, null, courseware.suggestedSchoolbookId, null))
                val subjectId = teachership.subjectId
                userBaseActivity.startActivity(userBaseActivity.intentFor<ClazzListActivity>("choseCoursewares" to choseCoursewares as Serializable, "subjectId" to subjectId))
            }
            // Returning true marks the menu click as handled.
            true
        }
    }

    /**
     * Uses the same token-keyed request setup as loadInterpretation; openCourseware zips the two.
     */
    fun loadTestPaperInfo(courseware: Courseware2): Observable<TestPaperInfo> {
        return this.userBaseActivity.executeRequest(TeacherTestPaperInfoRequest().apply { configureRequest() }.apply { setToken(courseware.token) })

    }
}
