package com.ll100.leaf.ui.common.account

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import kotterknife.bindView

/**
 * Takes the one-time login code of a login QR code (there is no camera scanner in this build: the
 * code is typed in) and hands it back as "perishableToken" with result 1, which DebugActivity
 * passes on to SessionActivity.
 */
@ActivityLayout(R.layout.activity_user_name)
class ScanToLoginActivity : BaseActivity3() {
    val inputLayout: TextInputLayout by bindView(R.id.text_input_layout)
    val codeEditText: EditText by bindView(R.id.user_change_name_et)
    val submitButton: Button by bindView(R.id.submit_button)

    override fun loadData(savedInstanceState: Bundle?) {
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        setToolbarTitle("扫码登录")
        inputLayout.hint = "二维码中的登录码"
        submitButton.text = "登录"
        submitButton.setOnClickListener {
            val token = codeEditText.text.toString().trim()
            if (token.isEmpty()) {
                inputLayout.error = "请输入登录码"
                return@setOnClickListener
            }
            setResult(1, Intent().putExtra("perishableToken", token))
            finish()
        }
    }
}
