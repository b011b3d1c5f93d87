/*
 * Lists four things the app asks the system for (camera, photo storage, microphone,
 * notifications), with each one's use and whether it is allowed now, and sends the user to the
 * app's system settings page on a tap. loadData sets up the toolbar, list and divider once.
 * onResume builds the rows again each time, so the state shown is read anew on every return.
 */
package com.ll100.leaf.ui.common.account

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.ui.teacher_workout.DividerSkipLastItemDecoration
import kotterknife.bindView

/**
 * The system permissions the app asks for, what each is used for and whether it is granted now. A
 * tap opens the app's page in the system settings, where they are changed.
 */
@ActivityLayout(R.layout.activity_select_province)
class AboutPermissionsActivity : BaseActivity3() {
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)

    /**
     * The check is kept as a function, not a Boolean, so the state is read when the row is bound,
     * not when the list is made.
     */
    private class PermissionUse(val title: String, val purpose: String, val granted: () -> Boolean)

    override fun loadData(savedInstanceState: Bundle?) {
        setToolbarTitle("权限说明")
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        // The shared layout's pull-to-refresh is turned off, because the rows come from local
        // checks and there is nothing to load.
        swipeRefreshLayout.isEnabled = false
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerSkipLastItemDecoration(this, 1))
    }

    /**
     * Shown again on every resume, so a change made in the system settings shows on return.
     */
    override fun onResume() {
        super.onResume()
        val uses = listOf(
            PermissionUse("相机", "拍摄头像、拍摄解题过程照片", { isGranted(Manifest.permission.CAMERA) }),
            PermissionUse("存储 (相册)", "从相册选取头像与解题过程照片", { isGranted(Manifest.permission.READ_EXTERNAL_STORAGE) }),
            PermissionUse("麦克风", "口语练习与人机对话时录音评分", { isGranted(Manifest.permission.RECORD_AUDIO) }),
            PermissionUse("通知", "作业与班级通知提醒", { NotificationManagerCompat.from(this).areNotificationsEnabled() })
        )
        // The state goes into the title. For example, the camera row reads "相机 (已允许)" when CAMERA
        // is granted and "相机 (未允许)" when it is not. The purpose fills the detail line, which
        // AccountRowAdapter hides only when it is empty.
        val adapter = AccountRowAdapter(uses, { it.title + if (it.granted()) " (已允许)" else " (未允许)" }, { it.purpose })
        recyclerView.adapter = adapter
        // Every row opens the same settings page, so the tapped position is not used.
        adapter.setOnItemClickListener { _, _, _ -> openAppSettings() }
    }

    private fun isGranted(permission: String): Boolean {
        // Only the three runtime-permission rows use this. The notification row asks
        // NotificationManagerCompat instead.
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }
}
