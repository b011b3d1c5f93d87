/*
 * Runs the data migration behind a progress screen. On success it returns the migration request
 * code as the result, so LaunchActivity resumes routing. On failure it shows a dialog that cannot
 * be cancelled and offers a retry or a logout.
 */
package com.ll100.leaf.ui.common

import com.ll100.common.layout.ActivityLayout
import android.app.AlertDialog
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.ui.common.testable.addToComposite

@ActivityLayout(R.layout.activity_migration)
class MigrationActivity : BaseActivity() {

    private fun showFailureDialog() {
        val builder = AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("数据迁移失败")
                .setMessage("是否要重新迁移，如多次迁移失败请尝试清除数据或者重新安装")
                .setNegativeButton("退出程序") { _, _ -> logout() }
                .setPositiveButton("重新迁移") { _, _ -> runMigration() }
        showBuilderDialog(builder)
    }

    private fun runMigration() {
        val disposable = Migrations(requestClient, session).migrate(this).subscribe({
            // LaunchActivity continues routing on this result code
            setResult(LaunchActivity.getMigrationRequestCode())
            finish()
        }, {
            // The progress dialog is dismissed before the failure dialog replaces it. Choosing
            // retry runs the same migration again.
            dismissCurrentDialog()
            showFailureDialog()
        })
        // The subscription is added to the activity's disposables composite.
        disposable.addToComposite(disposables)
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        showProgress("正在更新新版本数据...")
        runMigration()
    }
}
