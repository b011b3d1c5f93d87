package com.ll100.leaf.ui.common.other

import android.app.AlertDialog
import android.os.Bundle
import androidx.core.content.edit
import com.ll100.leaf.VersionBroadcastReceiver
import com.ll100.leaf.base.BaseActivity
import com.ll100.small_coin.model.UpgradeInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.browse

/**
 * Offers the new release (extra "appReleasePack", from VersionBroadcastReceiver and
 * UpdateDefaults.check) for download. Without a release pack (LaunchActivity's pending target
 * revision) the pack is asked from the upgrade service first; when it has nothing to offer, the
 * stale target revision is dropped and the launch goes on. A required upgrade cannot be put off;
 * otherwise "later" returns result 303 to LaunchActivity.
 */
class UpdateDialogActivity : BaseActivity() {
    override fun loadData(savedInstanceState: Bundle?) {
        val info = intent.getSerializableExtra("appReleasePack") as UpgradeInfo?
        if (info != null) {
            showRelease(info)
            return
        }
        app.smallCoinManager.observeEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ fetched ->
                if (fetched.mustUpgrade || fetched.newReleases.isNotEmpty()) {
                    showRelease(fetched)
                } else {
                    goOn()
                }
            }, {
                showRelease(null)
            })
    }

    /**
     * A null info means the upgrade service could not be asked: the old-version notice with a retry.
     */
    private fun showRelease(info: UpgradeInfo?) {
        val release = info?.newReleases?.firstOrNull()
        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("发现新版本")
        builder.setMessage(release?.let { "${it.version}\n\n${it.changelogs}" } ?: "当前版本过旧, 请更新到最新版本")
        val url = release?.downloadUrl ?: info?.latestDownloadUrl
        if (url != null) {
            builder.setPositiveButton("立即更新") { _, _ -> browse(url) }
        } else if (info == null) {
            builder.setPositiveButton("重试") { _, _ -> loadData(null) }
        }
        if (info != null && !info.mustUpgrade) {
            builder.setNegativeButton("以后再说") { _, _ -> goOn() }
        }
        showBuilderDialog(builder)
    }

    /**
     * The pending target revision is dropped, so LaunchActivity does not ask again for this start.
     */
    private fun goOn() {
        app.sharedPreferences.edit { remove(VersionBroadcastReceiver.targetRevisionExtra) }
        setResult(UPDATE_REQUEST_CODE)
        finish()
    }

    companion object {
        private const val UPDATE_REQUEST_CODE = 303
    }
}
