/*
 * Shows one student's class enrollment: avatar, user code, name, birthday, gender, class number,
 * join date and subscription state, all read from serializable intent extras in loadData. For
 * accounts that are not students, setupActions then wires up password reset, renaming, number
 * editing, a ranking view and a menu action that removes the student from the class. Edits made in
 * child screens return through onActivityResult, which swaps in the returned student or enrollment
 * and refreshes the matching views. Going back or removing hands the current enrollment to the
 * caller under a result code defined on StudentListActivity.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.StudentshipDeleteRequest
import com.ll100.leaf.client.TeacherStudentPasswordResetRequest
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.Subscription
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.common.school.StudentListActivity
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.GlideUrlHelper
import com.makeramen.roundedimageview.RoundedImageView
import kotterknife.bindView
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.intentFor

@com.ll100.common.layout.ActivityLayout(R.layout.activity_student_detail_teacher)
class StudentDetailActivity : BaseActivity3() {

    /**
     * Replaced when the number editor returns, and sent back to the caller on back press or
     * removal, so it must hold the latest edits.
     */
    lateinit var studentShip: ClassEnrollment
    /**
     * Optional: when it is absent, the VIP icon and trial label are shown as not subscribed.
     */
    private var subscription: Subscription? = null
    lateinit var student: Student
    lateinit var clazz: Clazz

    val avatarImageView by bindView<RoundedImageView>(R.id.student_detail_round_image)
    val userCodeTextView by bindView<TextView>(R.id.student_detail_user_name)
    val nameTextView by bindView<TextView>(R.id.student_detail_name)
    val birthdayTextView by bindView<TextView>(R.id.student_detail_birthday)
    val sexTextView by bindView<TextView>(R.id.student_detail_sex)
    val joinAtTextView by bindView<TextView>(R.id.student_detail_join_at)
    val resetPwdSection by bindView<RelativeLayout>(R.id.student_item_name)
    val editUserNameButton by bindView<RelativeLayout>(R.id.student_item_avatar)
    val vipIconImageView by bindView<TextView>(R.id.student_container_vip_icon)
    val trialTextView by bindView<TextView>(R.id.student_detail_trial)
    val updateNameTextView by bindView<TextView>(R.id.update_name_tv)
    val expiredTextView by bindView<TextView>(R.id.student_expired_at)
    val expiredSection by bindView<RelativeLayout>(R.id.expired_on_section)
    val rankingSection by bindView<RelativeLayout>(R.id.ranking_section)
    val workoutDetailSection by bindView<LinearLayout>(R.id.student_workout_detail_section)
    val numberSection by bindView<RelativeLayout>(R.id.student_item_number)
    val numberArrow by bindView<ImageView>(R.id.user_number_arrow)
    val numberTextView by bindView<TextView>(R.id.student_detail_user_number)

    override fun loadData(savedInstanceState: Bundle?) {
        setToolbarTitle("学生详情")
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

        // The "studentShip" and "clazz" extras are required, because a missing extra makes these
        // casts throw; "subscription" uses a safe cast and may be null.
        studentShip = intent.getSerializableExtra("studentShip") as ClassEnrollment
        clazz = intent.getSerializableExtra("clazz") as Clazz
        subscription = intent.getSerializableExtra("subscription") as? Subscription

        student = studentShip.student
        val avatarUrl = student.avatarUrl
        // Glide refuses to start a load for a destroyed activity, so the avatar is skipped while
        // finishing, and also when there is no URL.
        if (avatarUrl != null && !isFinishingOrDestroyed()) {
            val glideUrl = GlideUrlHelper.buildGlideUrl(avatarUrl)
            runOnUiThread { Glide.with(this@StudentDetailActivity).load(glideUrl).apply(RequestOptions().circleCrop()).into(avatarImageView) }
        }
        userCodeTextView.setText(student.usercode)
        nameTextView.setText(student.name)
        // A null birthday shows the placeholder text instead of a date.
        birthdayTextView.setText(student.birthday?.let { DateFormats.formatDate(it, DateFormats.chineseDatePattern) } ?: "未设置")
        sexTextView.setText(student.genderText)
        numberTextView.text = studentShip.number ?: "未设置"
        // Subscribed students get the warning-colored VIP icon, and the trial label shows only for
        // a trial. Unsubscribed students, or a null subscription, get the border color and no
        // trial label.
        if (subscription != null) {
            if (subscription!!.subscribed()) {
                vipIconImageView.setTextColor(ContextCompat.getColor(this, R.color.color_warning))
                trialTextView.visibility = if (subscription!!.isTrial) View.VISIBLE else View.GONE
            } else {
                vipIconImageView.setTextColor(ContextCompat.getColor(this, R.color.border_primary_color))
                trialTextView.visibility = View.GONE
            }
        } else {
            vipIconImageView.setTextColor(ContextCompat.getColor(this, R.color.border_primary_color))
            trialTextView.visibility = View.GONE
        }
        joinAtTextView.setText(DateFormats.formatDate(studentShip.joinedAt, DateFormats.chineseDatePattern))
        // The expiry row is hidden when there is no subscription or it has no expiredOn, so the
        // double bang below only runs on a non-null value.
        if (subscription?.expiredOn != null) {
            expiredTextView.setText(DateFormats.formatDate(subscription!!.expiredOn!!, DateFormats.chineseDatePattern))
        } else {
            expiredSection.visibility = View.GONE
        }

        // Called after the fields are filled, because the listeners capture student, clazz and
        // studentShip.
        setupActions()

    }

    private fun setupActions() {
        // Student accounts see read-only rows. The arrow is INVISIBLE rather than GONE, so it
        // keeps its layout space. Returning early also means the "teacherShip" extra is needed
        // only for teachers, and the rename and number rows get no click listeners.
        if (currentAccount().isStudent) {
            resetPwdSection.visibility = View.GONE
            updateNameTextView.visibility = View.GONE
            numberArrow.visibility = View.INVISIBLE
            return
        }
        // Required for non-student accounts; the cast throws if the extra is missing.
        val teacherShip = intent.getSerializableExtra("teacherShip") as Teachership
        workoutDetailSection.visibility = View.VISIBLE

        resetPwdSection.visibility = View.VISIBLE
        // The reset runs only after the "是" confirmation. The cancel handler is empty, so it just
        // dismisses the dialog.
        resetPwdSection.setOnClickListener {

            AlertDialog.Builder(this@StudentDetailActivity)
                    .setMessage("确认重置该学生密码?")
                    .setPositiveButton("是") { di, i -> resetPassword() }
                    .setNegativeButton("取消") { di, i ->

                    }
                    .show()
        }

        updateNameTextView.setVisibility(View.VISIBLE)
        // Both editors are launched with request code 0, so onActivityResult tells their replies
        // apart by result code.
        editUserNameButton.setOnClickListener(
                fun(v: View) {
                    startActivityForResult(intentFor<UpdateStudentNameActivity>(
                            "student" to student,
                            "clazz" to clazz
                            ), 0)
                }
        )

        setMenuAction("移除学生", fun(v: View) {
            AlertDialog.Builder(this@StudentDetailActivity)
                    .setMessage("确认移除该学生?")
                    .setPositiveButton("是") { di, i -> removeStudent() }
                    .setNegativeButton("取消") { di, i ->

                    }
                    .show()
        })

        numberSection.setOnClickListener(fun(v: View) {
            startActivityForResult(intentFor<UpdateStudentNumberActivity>(
                    "studentShip" to studentShip,
                    "clazz" to clazz
            ), 0)
        })

        // Opened without expecting a result, so nothing here refreshes when it returns.
        rankingSection.setOnClickListener {
            startActivity(intentFor<StudentWorkoutDetailActivity>(
                    "teacherShip" to teacherShip,
                    "studentShip" to studentShip
            ))
        }
    }

    /**
     * Dispatches on resultCode, not requestCode, because every child launch uses request code 0.
     * For example, the name editor returning editStudentRequest takes the first branch, and the
     * number editor returning updateStudentshipRequest takes the second.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == StudentListActivity.editStudentRequest) {
            student = data!!.extras!!.get("student") as Student
            studentShip.student = student // the list reads the name from the studentship handed back
            nameTextView.setText(student.name)
        }

        if (resultCode == StudentListActivity.updateStudentshipRequest) {
            // The returned enrollment replaces the held one as a whole, so later back presses
            // return it.
            studentShip = data!!.extras!!.get("studentship") as ClassEnrollment
            numberTextView.text = studentShip.number
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Always returns the current enrollment under updateStudentshipRequest, even when nothing
     * changed, so the caller can refresh its row.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("studentship", studentShip)
        setResult(StudentListActivity.updateStudentshipRequest, intent)
        super.onBackPressed()
    }

    /**
     * The progress dialog is closed in doFinally, which runs after both success and error.
     */
    private fun removeStudent() {
        showProgress("正在将该学生从班级移除")
        val request = StudentshipDeleteRequest().apply {
            prepare()
            setClazzId(clazz.id)
            setStudentshipId(studentShip.id)
        }
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { dismissCurrentDialog() }
                .subscribe({
                    // On success the removed enrollment goes back under removeStudentshipRequest
                    // before the screen finishes, so the caller can tell removal apart from an
                    // ordinary back press.
                    val intent = Intent()
                    intent.putExtra("studentship", studentShip)
                    setResult(StudentListActivity.removeStudentshipRequest, intent)
                    this@StudentDetailActivity.finish()
                }, fun(it: Throwable) {
                    this@StudentDetailActivity.alertError(it)
                })
    }

    /**
     * The request emits the new password, which is then shown in ResetPasswordDialog for the
     * student. The progress dialog is dismissed inside the success callback before that dialog
     * opens.
     */
    private fun resetPassword() {
        showProgress("修改中")
        TeacherStudentPasswordResetRequest()
                .apply {
                    configureRequest()
                    setClazz(this@StudentDetailActivity.clazz.id)
                    setStudent(this@StudentDetailActivity.student.id)
                }.let {
                    executeRequest(it)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ password ->
                    dismissCurrentDialog()
                    ResetPasswordDialog(this, this@StudentDetailActivity.student, password).show()
                }, fun(it: Throwable) {
                    this@StudentDetailActivity.alertError(it)
                })
    }

}
