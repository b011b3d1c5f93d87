/*
 * Provides a tools screen for toggling debug mode, choosing the update channel, showing the app
 * version and starting scan-to-login. Changing debug mode or the channel clears the session,
 * resets the client and saves the setting. After one second it closes the task and ends the
 * process, so the next launch starts with the new value. A scan-to-login result is handed back to
 * this activity's caller along with its token.
 */
package com.ll100.leaf.ui.common.other

import com.ll100.common.layout.ActivityLayout
import kotterknife.bindView
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.ui.common.account.ScanToLoginActivity
import org.jetbrains.anko.intentFor
import kotlin.system.exitProcess

@ActivityLayout(R.layout.activity_util)
class DebugActivity : BaseActivity(), CompoundButton.OnCheckedChangeListener {
    val versionTextView: TextView by bindView(R.id.util_version)
    val debugCheckBox: CheckBox by bindView(R.id.util_debug_cb)
    val scanToLoginLayout: RelativeLayout by bindView(R.id.util_scan_to_login)
    val channelLayout: RelativeLayout by bindView(R.id.channel_dialog)

    override fun loadData(savedInstanceState: Bundle?) {
        setActionBarTitle("工具列表")

        debugCheckBox.isChecked = appSettings.isDebugEnabled()
        debugCheckBox.setOnCheckedChangeListener(this)

        // The layout text carries VERSION and BUILD placeholders. The escaped dollar signs keep
        // Kotlin from reading them as string templates.
        val versionText = versionTextView.text.toString()
        val packageInfo = app.packageInfo
        versionTextView.text = versionText
                .replace("\${VERSION}", packageInfo.versionName)
                .replace("\${BUILD}", packageInfo.versionCode.toString())

        scanToLoginLayout.setOnClickListener {
            startActivityForResult(intentFor<ScanToLoginActivity>(), 1)
        }

        // Each pair holds the label shown in the dialog and the value saved as the update channel.
        val channels = listOf("稳定版" to "stable", "测试版" to "beta", "开发版" to "alpha")
        channelLayout.setOnClickListener {
            AlertDialog.Builder(this)
                    .setItems(channels.map { it.first }.toTypedArray())
                    { _, which ->
                        val selectedChannel = channels[which]

                        session.clear()
                        client.onReset()
                        appSettings.setUpdateChannel(selectedChannel.second)

                        // Restart the process so the new channel takes effect
                        Handler().postDelayed({
                            finishAffinity()
                            exitProcess(0)
                        }, 1000)
                    }
                    .setTitle("设置更新渠道")
                    .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only result code 1 is handled, and it is passed on with the same code and the token. Any
        // other result leaves this screen open.
        if (resultCode == 1) {
            val intent = Intent()
            intent.putExtra("perishableToken", data!!.getStringExtra("perishableToken"))
            setResult(1, intent)
            finish()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        session.clear()
        client.onReset()
        appSettings.setDebugEnabled(isChecked)
        // Restart the process so the debug setting takes effect
        Handler().postDelayed({
            finishAffinity()
            System.exit(0)
        }, 1000)
    }
}
