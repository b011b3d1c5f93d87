/*
 * Decides where the app goes at start-up. It first checks for a pending data migration, then for a
 * pending version update, and then routes by session and account to sign-in, city and grade
 * selection, or the student or teacher home. The migration and update screens are started for a
 * result, and onActivityResult calls routeNext again when they return, so the checks repeat until
 * neither is pending. Every routing branch finishes this activity. The next screen opens only when
 * appSettings does not disable the session.
 */
package com.ll100.leaf.ui.common

import android.content.Intent
import android.os.Bundle
import com.ll100.leaf.MainApplication
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.ui.common.account.SessionActivity
import com.ll100.leaf.ui.common.other.UpdateDialogActivity
import org.jetbrains.anko.intentFor
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

class LaunchActivity : BaseActivity() {

    private fun routeNext() {
        if (checkMigration()) return
        if (checkVersionUpdate()) return

        // Without an access token there is no usable login, so stored session data is cleared
        // before the user is sent to sign in.
        if (session.currentTokenHolder().token.accessToken == null) {
            session.clear()
            if (!appSettings.isSessionDisabled()) {
                startActivity(intentFor<SessionActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }
            finish()
            return
        }

        // app.reset() runs only when a token exists, and before the current account is read.
        app.reset()
        val account = session.currentAccount().get()
        if (account == null) {
            if (!appSettings.isSessionDisabled()) {
                startActivity(intentFor<SessionActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }
            finish()
        } else if (account.isStudentInfoRequired) {
            if (!appSettings.isSessionDisabled()) {
                startActivity(intentFor<SelectCityGradeActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }
            finish()
        } else if (account.isStudent) {
            if (!appSettings.isSessionDisabled()) {
                startActivity(intentFor<StudentMainActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }
            finish()
        } else {
            if (!appSettings.isSessionDisabled()) {
                startActivity(intentFor<TeacherMainActivity>().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
            }
            finish()
        }

        finish()
        mainApplication.sendUpdateBroadcast()
    }

    private fun shouldShowGuide(): Boolean {
        // A true result stops loadData from routing at all, so routing happens only when the
        // analytics activity count is exactly 1.
        return app.analytics.activityCount != 1
    }

    private val mainApplication: MainApplication
        get() = app as MainApplication

    private fun checkVersionUpdate(): Boolean {
        val preferences = app.sharedPreferences
        val versionCode = PackageInfoCompat.getLongVersionCode(app.packageInfo)
        // With no stored target revision, no update is pending.
        val targetVersionCode = preferences.getString(VersionBroadcastReceiver.targetRevisionExtra, null) ?: return false

        // Example: installed version code 57 and a stored target of "58" differ, so the update
        // dialog opens. Once they match, the stored target is removed so later launches pass this
        // check.
        if (!versionCode.toString().equals(targetVersionCode)) {
            startActivityForResult(intentFor<UpdateDialogActivity>(), UPDATE_REQUEST_CODE)
            return true
        }

        val editor = preferences.edit()
        editor.remove(VersionBroadcastReceiver.targetRevisionExtra)
        editor.apply()
        return false
    }

    private fun checkMigration(): Boolean {
        // needsMigration decides using the attached activity. A true result hands over to
        // MigrationActivity, and its result code brings control back to routeNext.
        val migrations = Migrations(requestClient, session)
        migrations.attach(this)

        if (migrations.needsMigration(this)) {
            startActivityForResult(intentFor<MigrationActivity>(), MIGRATION_REQUEST_CODE)
            return true
        }
        return false
    }

    override fun loadData(savedInstanceState: Bundle?) {
        bucketManager.initialize()
        mainApplication.audioDir = getLogoFile()

        if (!shouldShowGuide()) {
            routeNext()
            mainApplication.fetchLatestVersion()
        }
        if (intent.data != null) {
            mainApplication.sdkManager.handleUri(intent.data!!)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The started activities report back through the result code
        if (resultCode == MIGRATION_REQUEST_CODE) {
            routeNext()
        }
        if (resultCode == UPDATE_REQUEST_CODE) {
            routeNext()
        }
    }

    fun getLogoFile(): File? {
        val logoPath = intent.getStringExtra("logoPath")
        if (logoPath != null) {
            val file = File(logoPath)
            if (file.exists()) {
                return file
            }
        }
        return null
    }

    companion object {
        private val MIGRATION_REQUEST_CODE = 302
        private val UPDATE_REQUEST_CODE = 303

        fun getMigrationRequestCode(): Int {
            return MIGRATION_REQUEST_CODE
        }

        fun getUpdateRequestCode(): Int {
            return UPDATE_REQUEST_CODE
        }
    }
}
