package com.ll100.leaf.ui.common.other

import android.app.AlertDialog
import android.os.Bundle
import com.ll100.leaf.base.BaseActivity
import com.ll100.small_coin.model.UpgradeInfo
import org.jetbrains.anko.browse

/**
 * Offers the new release (extra "appReleasePack", from VersionBroadcastReceiver) for download.
 * Without a release pack (LaunchActivity's pending target revision) or when the upgrade is
 * required, it cannot be put off; otherwise "later" returns result 303 to LaunchActivity.
 */
class UpdateDialogActivity : BaseActivity() {
    override fun loadData(savedInstanceState: Bundle?) {
        val info = intent.getSerializableExtra("appReleasePack") as UpgradeInfo?
        val release = info?.newReleases?.firstOrNull()
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("发现新版本")
        builder.setMessage(release?.let { "${it.version}\n\n${it.changelogs}" } ?: "当前版本过旧, 请更新到最新版本")
        val url = release?.downloadUrl ?: info?.latestDownloadUrl
        if (url != null) {
            builder.setPositiveButton("立即更新") { _, _ -> browse(url) }
        }
        if (info != null && !info.mustUpgrade) {
            builder.setNegativeButton("以后再说") { _, _ ->
                setResult(UPDATE_REQUEST_CODE)
                finish()
            }
        }
        showBuilderDialog(builder)
    }

    companion object {
        private const val UPDATE_REQUEST_CODE = 303
    }
}
