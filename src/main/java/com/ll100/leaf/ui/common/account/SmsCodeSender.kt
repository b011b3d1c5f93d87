/*
 * A send disables the button and shows a progress dialog. On success a 60-second countdown
 * relabels the button each second and restores it at the end. On failure the button is enabled
 * again at once. A captcha failure opens a dialog whose confirm calls send again with the captcha
 * key and the typed answer, so this repeats until the server accepts or the user cancels. The
 * request and countdown subscriptions both go into the activity's disposables.
 */
package com.ll100.leaf.ui.common.account

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.ClientCaptchaRequiredException
import com.ll100.leaf.client.JsonRequest
import com.ll100.leaf.client.SmsConfirmationCreate
import com.ll100.leaf.client.SmsConfirmationCreate2
import com.ll100.leaf.model.SmsConfirmation
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * The "get code" button of the text-message forms: asks the server to send a code of [type] to a
 * phone, then counts down on the button before another code may be asked. Signed-in users ask
 * with their token, everyone else with the app's own credentials. When the server first wants a
 * picture captcha (HTTP 412), the picture is shown and the code is asked again with the answer.
 */
class SmsCodeSender(
    private val activity: BaseActivity3,
    private val button: Button,
    private val type: String,
    private val signedIn: Boolean
) {
    /**
     * The label is taken when the sender is built, before any countdown text replaces it, so the
     * countdown's end can put it back.
     */
    private val label = button.text

    fun send(phone: String) {
        send(phone, null, null)
    }

    private fun send(phone: String, captchaKey: String?, captchaValue: String?) {
        // An empty phone is turned away before the button is disabled, so nothing has to be
        // restored.
        if (phone.isEmpty()) {
            activity.showMessage("请输入手机号")
            return
        }
        button.isEnabled = false
        activity.showProgress("正在发送验证码")
        activity.executeRequest(buildRequest(phone, captchaKey, captchaValue))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                activity.dismissCurrentDialog()
                activity.showMessage("验证码已发送")
                countDown()
            }, { error ->
                activity.dismissCurrentDialog()
                // The button is enabled again before the captcha dialog opens, so cancelling the
                // dialog leaves it usable.
                button.isEnabled = true
                if (error is ClientCaptchaRequiredException) {
                    askCaptcha(phone, error)
                } else {
                    activity.alertError(error)
                }
            })
            .let { activity.disposables.add(it) }
    }

    private fun buildRequest(phone: String, captchaKey: String?, captchaValue: String?): JsonRequest<SmsConfirmation> {
        return if (signedIn) {
            SmsConfirmationCreate2().also {
                it.configurePost()
                it.setPhone(phone)
                it.setType(type)
                // A first try passes null for both the key and the value. Only a resend from the
                // captcha dialog fills them.
                it.setCaptcha(captchaKey, captchaValue)
            }
        } else {
            SmsConfirmationCreate().also {
                it.submit()
                it.setPhone(phone)
                it.setType(type)
                it.setCaptcha(captchaKey, captchaValue)
            }
        }
    }

    private fun askCaptcha(phone: String, error: ClientCaptchaRequiredException) {
        val captcha = error.captchaError
        val imageView = ImageView(activity)
        Glide.with(activity).load(captcha.captchaImageUrl).into(imageView)
        val input = EditText(activity)
        input.hint = "请输入图中字符"
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        content.addView(imageView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        content.addView(input)
        // Confirming resends with the key from the error and the typed text, even when that text
        // is empty. Cancelling only closes the dialog.
        val builder = AlertDialog.Builder(activity)
            .setTitle(error.message)
            .setView(content)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ -> send(phone, captcha.captchaKey, input.text.toString()) }
        activity.showBuilderDialog(builder)
    }

    private fun countDown() {
        // The interval emits 0, 1, 2… and take keeps 60 ticks. The first tick, after one second,
        // shows 59, and the last (elapsed 59) shows 0. Completion then restores the label and
        // enables the button.
        Observable.interval(1, TimeUnit.SECONDS)
            .take(COUNTDOWN_SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ elapsed ->
                button.text = "${COUNTDOWN_SECONDS - elapsed - 1} 秒后重发"
            }, { }, {
                button.text = label
                button.isEnabled = true
            })
            .let { activity.disposables.add(it) }
        // This is set at once because the first tick comes only after one second. Without it the
        // old label would show during that second.
        button.text = "$COUNTDOWN_SECONDS 秒后重发"
    }

    companion object {
        private const val COUNTDOWN_SECONDS = 60L
    }
}
