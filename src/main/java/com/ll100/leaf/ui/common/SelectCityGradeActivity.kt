/*
 * Lets the user pick a province, city and grade through three picker screens, keeps the picks in
 * fields, and on submit saves the city and grade to the profile. Each row's click starts a picker
 * with startActivityForResult. onActivityResult reads the pick back, chooses which field to set by
 * the result code the picker returned, and refreshes the labels through updateLabels. The city
 * picker needs a province, so the province must be picked first. Submission runs only once all
 * three fields are set; it then replaces the session's account and closes the screen.
 */
package com.ll100.leaf.ui.common

import com.ll100.common.layout.ActivityLayout
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.ProfileUpdate
import com.ll100.leaf.model.City
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.Province
import com.ll100.leaf.ui.common.account.AccountAware
import com.ll100.leaf.ui.student_taught.SelectGradeActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor

@ActivityLayout(R.layout.activity_select_city_grade)
class SelectCityGradeActivity : BaseActivity3(), AccountAware {
    val title: TextView by bindView(R.id.toolbar_title)
    val submitButton: Button by bindView(R.id.submit_button)
    val provinceLayout: RelativeLayout by bindView(R.id.province_layout)
    val cityLayout: RelativeLayout by bindView(R.id.city_layout)
    val gradeLayout: RelativeLayout by bindView(R.id.grade_layout)
    val provinceTextView: TextView by bindView(R.id.province_text_view)
    val cityTextView: TextView by bindView(R.id.city_text_view)
    val gradeTextView: TextView by bindView(R.id.grade_text_view)

    /**
     * Current picks, null until the matching picker returns a value; they are assigned only in
     * onActivityResult.
     */
    var province: Province? = null
        private set
    var city: City? = null
        private set
    var grade: Grade? = null
        private set

    companion object {
        /**
         * Request codes passed to startActivityForResult; onActivityResult never compares them and
         * branches on the result code instead.
         */
        val REQUEST_PROVINCE_CODE = 107
        val REQUEST_CITY_CODE = 108
        val REQUEST_GRADE_CODE = 109
    }

    /**
     * Sends the chosen grade code and city id as a profile update while a progress dialog shows;
     * the !! accesses rely on the submit button's check that both are set.
     */
    private fun updateUserInfo() {
        showProgress("正在更新用户信息")
        val request = ProfileUpdate()
        request.submit()
        request.setPrimaryGradeCode(grade!!.code)
        request.setPrimaryCityId(city!!.id)

        // The result is handled on the main thread, and the dialog is dismissed after success and
        // after error.
        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { this.dismissCurrentDialog() }
            .subscribe({account ->
                this.session.updateAccount(account)
                // Open the student main screen unless it is already running
                if (!this.appSettings.isMainActivityLaunched()) {
                    startActivity(intentFor<StudentMainActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                }
                // Runs whether or not the main screen was started, so this screen closes after
                // every saved update.
                finish()
            }, {e ->
                alertError(e)
            })
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        this.title.text = "城市和年级"

        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

        provinceLayout.setOnClickListener {
            // Sends the current province code, or the string "invalid" when none is picked, so the
            // provinceCode extra is never null.
            startActivityForResult(
                    intentFor<SelectProvinceSimpleActivity>("provinceCode" to (province?.code ?: "invalid")),
                    SelectCityGradeActivity.REQUEST_PROVINCE_CODE)
        }

        cityLayout.setOnClickListener {
            // The city picker reads a Province from its intent, so it is not opened until a
            // province is set.
            if (province == null) {
                showMessage("请先选择省级单位")
                return@setOnClickListener
            }

            startActivityForResult(
                    intentFor<SelectCitySimpleActivity>("province" to province),
                    SelectCityGradeActivity.REQUEST_CITY_CODE)
        }
        gradeLayout.setOnClickListener {
            startActivityForResult(
                    intentFor<SelectGradeActivity>("gradeCode" to (grade?.code ?: "invalid")),
                    SelectCityGradeActivity.REQUEST_GRADE_CODE)
        }

        submitButton.setOnClickListener {
            // This check is what makes the !! accesses in updateUserInfo hold.
            if (province == null || city == null || grade == null) {
                showMessage("地区或年级不能为空")
                return@setOnClickListener
            }

            this.updateUserInfo()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A picker closed without setResult, for example by Back, returns no data and leaves all
        // picks unchanged.
        if (data == null) {
            return
        }

        // Branches on the result code each picker sets, not on requestCode. Each cast is to a
        // non-null type, so it fails if the expected extra is missing.
        if (resultCode == SelectGradeActivity.RESULT_GRADE_CODE) {
            this.grade = data.getSerializableExtra("grade") as Grade
            updateLabels()
        }
        // Choosing a different province resets city; the same province keeps it.
        if (resultCode == SelectProvinceSimpleActivity.RESULT_PROVINCE_CODE) {
            val picked = data.getSerializableExtra("province") as Province
            // Example: province A and a city in A are picked, then province B comes back; the
            // codes differ, so city becomes null and its label shows the placeholder, while
            // picking A again keeps the city.
            if (picked.code != province?.code) city = null
            province = picked
            updateLabels()
        }
        if (resultCode == SelectCitySimpleActivity.RESULT_CITY_CODE) {
            city = data.getSerializableExtra("city") as City
            updateLabels()
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Shows each pick's name, or the "请选择" (please select) placeholder while that pick is null;
     * called after every accepted result.
     */
    fun updateLabels() {
        provinceTextView.text = province ?.name ?: "请选择"
        cityTextView.text = city ?.name ?: "请选择"
        gradeTextView.text = grade ?.name ?: "请选择"
    }
}
