/*
 * Builds the settings screen: on load it fills the version and web view kernel labels, binds two
 * switches to stored app settings, and wires each row to the screen it opens. Whether the teacher
 * and debug sections are shown depends on the current account and a debug flag. The notification
 * status is refreshed in onResume, so it follows changes made in the system settings. Logging out
 * goes through a confirmation dialog, then revokes the token and, whether or not that succeeds,
 * clears the session and closes the activity stack.
 */
package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.ll100.bang_speak.R
import com.ll100.leaf.MainApplication
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.RevokeTokenRequest
import com.ll100.leaf.ui.others.PageActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor
import kotterknife.bindView
import com.ll100.common.layout.ActivityLayout

@ActivityLayout(R.layout.activity_student_setting)
class SettingActivity : BaseActivity3() {
    val versionCodeText: TextView by bindView(R.id.version_text)
    val appstoreEntryLayout: RelativeLayout by bindView(R.id.student_item_about)
    val antiBlueLightSwitch: SwitchMaterial by bindView(R.id.switch_night_mode)
    val teacherSectionLayout: LinearLayout by bindView(R.id.senior_mode_layout)
    val teacherSimpleSwitch: SwitchMaterial by bindView(R.id.switch_capacity)
    val permissionEntryLayout: RelativeLayout by bindView(R.id.permission_layout)
    val privacyEntryLayout: RelativeLayout by bindView(R.id.privacy_layout)
    val teenagerPrivacyEntryLayout: RelativeLayout by bindView(R.id.teenager_privacy_layout)
    val debugSectionLayout: LinearLayout by bindView(R.id.user_about_debug_ll)
    val exitButton: MaterialButton by bindView(R.id.student_item_exit)
    val notificationTextView: TextView by bindView(R.id.notification_text)
    val writeOutSection: RelativeLayout by bindView(R.id.write_out_layout)
    val notificationLayout: RelativeLayout by bindView(R.id.notification_section)
    val webViewVersionText: TextView by bindView(R.id.webview_version_text)

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        setupToolbar()
        setActionBarTitle("设置")

        // The label's layout text serves as a template: for example, "${VERSION} (${BUILD})" with
        // versionName 2.3 and versionCode 57 becomes "2.3 (57)".
        val template = versionCodeText.text.toString()
        val packageInfo = app.packageInfo
        versionCodeText.text = template
            .replace("\${VERSION}", packageInfo.versionName)
            .replace("\${BUILD}", packageInfo.versionCode.toString())


        // Shows which web view kernel the bridge reports: X5 when it is supported, otherwise the
        // system one.
        if (bridge.isX5Supported) {
            webViewVersionText.text = "X5 内核"
        } else {
            webViewVersionText.text = "系统内核"
        }

        appstoreEntryLayout.setOnClickListener {
            browse(getString(R.string.app_path))
        }
        exitButton.setOnClickListener {
            showExitConfirmDialog()
        }
        // Each switch gets its stored value before its listener is attached, so this initial
        // assignment does not write back to the settings.
        antiBlueLightSwitch.isChecked = appSettings.isAntiBlueLightEnabled()
        antiBlueLightSwitch.setOnCheckedChangeListener { _, isChecked ->
            appSettings.setAntiBlueLightEnabled(isChecked)
            // Reads the stored flag back instead of using isChecked, and passes it to
            // nightModeView together with the status bar color.
            nightModeView.showLoading(appSettings.isAntiBlueLightEnabled(), this, statusBarColor)
        }
        teacherSimpleSwitch.isChecked = appSettings.isTeacherSimpleMode()
        teacherSimpleSwitch.setOnCheckedChangeListener { _, isChecked ->
            appSettings.setTeacherSimpleMode(isChecked)
        }

        writeOutSection.setOnClickListener {
            startActivity(intentFor<DeactiveFormsActivity>())
        }
        permissionEntryLayout.setOnClickListener {
            startActivity(intentFor<AboutPermissionsActivity>())
        }

        privacyEntryLayout.setOnClickListener {
            startActivity(intentFor<PageActivity>("slug" to "privacy"))
        }
        teenagerPrivacyEntryLayout.setOnClickListener {
            startActivity(intentFor<PageActivity>("slug" to "teenager_privacy"))
        }

        // The teacher and debug sections are only ever made visible here; otherwise they keep the
        // visibility set in the layout.
        if (currentAccount().isTeacher) {
            teacherSectionLayout.visibility = View.VISIBLE
        }
        if (appSettings.isDebugEnabled()) {
            debugSectionLayout.visibility = View.VISIBLE
        }
        notificationLayout.setOnClickListener {
            openNotificationSettings()
        }
    }

    private fun openNotificationSettings() {
        // 根据当前设备版本进行不同的设置页面跳转
        val intent = Intent()
        // Picks the intent by API level: 26 and up uses the platform package extra, 21 to 25
        // passes the package and uid under plain keys, and older versions fall back to the app
        // details page.
        if (Build.VERSION.SDK_INT >= 26) {
            // android 8.0 以上的做法
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            // 传入参数 应用包名
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else if (Build.VERSION.SDK_INT >= 21) {
            // android 5.0 以上的做法
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            // 传入参数 应用包名
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo.uid)
        } else {
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.data = Uri.fromParts("package", packageName, null)
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun isNotificationEnabled(): Boolean {
        return NotificationManagerCompat.from(this).areNotificationsEnabled()
    }

    /**
     * Refreshes the status label on every resume, so returning from the page opened by
     * openNotificationSettings shows the current state.
     */
    override fun onResume() {
        if (isNotificationEnabled()) {
            notificationTextView.text = "已开启"
        } else {
            notificationTextView.text = "已关闭"
        }
        super.onResume()
    }

    private fun showExitConfirmDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("确认退出?")
        // Only the positive button logs out; the negative one uses the shared listener, which just
        // dismisses the dialog.
        builder.setPositiveButton("是") { dialog, which ->
            exitAccount()
        }
        builder.setNegativeButton("否", DismissClickListener.instance)
        builder.show()
    }

    private fun exitAccount() {
        showProgress("正在退出")
        // The token holder is read here, before the cleanup below clears the session.
        val request = RevokeTokenRequest().apply {
            withTokenHolder(session.currentTokenHolder())
            putAccessToken()
        }
        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate {
                session.clear()
                dismissCurrentDialog()

                // Unless the session screen is disabled, it is started in a new task brought to
                // the front before this activity stack is closed.
                if (!appSettings.isSessionDisabled()) {
                    val intent = intentFor<SessionActivity>()
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                }
                finish()

                val mainApplication = application as MainApplication
                // Resets the application's SDK manager after the session is cleared;
                // finishAffinity then closes this activity and the ones below it in the task.
                mainApplication.sdkManager.reset()
                finish()
                finishAffinity()
            }
            .subscribe(SuccessConsumer.instance, ErrorConsumer.instance)
    }
}
