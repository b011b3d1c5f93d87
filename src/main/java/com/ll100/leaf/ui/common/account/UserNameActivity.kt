/*
 * Prefills the field with the current account's display name; on submit it trims the input,
 * rejects an empty result with an inline error, and otherwise hides the keyboard and hands the
 * name to saveProfile as a setNickname call.
 */
package com.ll100.leaf.ui.common.account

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
 * Changes the name the account is shown with (its nickname). The changed account is stored and
 * posted to the screens showing it.
 */
@ActivityLayout(R.layout.activity_user_name)
class UserNameActivity : BaseActivity3() {
    val inputLayout: TextInputLayout by bindView(R.id.text_input_layout)
    val nameEditText: EditText by bindView(R.id.user_change_name_et)
    val submitButton: Button by bindView(R.id.submit_button)

    override fun loadData(savedInstanceState: Bundle?) {
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        setToolbarTitle("修改昵称")
        inputLayout.hint = "昵称"
        nameEditText.setText(currentAccount().displayName)
        submitButton.setOnClickListener { submit() }
    }

    private fun submit() {
        val name = nameEditText.text.toString().trim()
        // The old error is cleared on each attempt, so a corrected name does not keep the earlier
        // message.
        inputLayout.error = null
        // The check runs on the trimmed text, so a name of only spaces counts as empty and is
        // never saved.
        if (name.isEmpty()) {
            inputLayout.error = "昵称不能为空"
            return
        }
        hideKeyboard()
        saveProfile { setNickname(name) }
    }
}
