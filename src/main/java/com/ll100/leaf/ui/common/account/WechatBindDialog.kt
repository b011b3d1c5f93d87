/*
 * Asks the user at most once a day to bind a WeChat account, showing a dialog with a QR image that
 * cannot be cancelled. checkWechatBinding is the entry point. It stops when today's check is
 * already stored or when the WECHAT_BIND property is not "true". Otherwise it stores today's date
 * and has checkAndShowDialog query the bindings through WechatAuthenticationsRequest; an empty
 * result opens the dialog. In the dialog, the refresh button runs the same query again: an empty
 * result shows a message, and any other result closes the dialog. Request errors go to
 * activity.alertError.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.ll100.bang_speak.R
import com.ll100.leaf.base.AccountStore
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.WechatAuthenticationsRequest
import com.ll100.leaf.model.Account
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.text.SimpleDateFormat
import java.util.Date
import org.joda.time.DateTime

class WechatBindDialog(val activity: BaseActivity3, account: Account) : AlertDialog(activity) {

    /**
     * These getters look up the view on every access, so they only work after setContentView in
     * onCreate, and `!!` throws if the layout lacks the id.
     */
    val wechatImage: ImageView
        get() = findViewById<ImageView>(R.id.wechat_image)!!

    val refreshButton: Button
        get() = findViewById<Button>(R.id.notice_dialog_dismiss_button)!!

    val ignoreButton: TextView
        get() = findViewById<TextView>(R.id.ignore_button)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_wechat)
        // Back presses and outside touches do not close the dialog, so only the two button
        // handlers can call dismiss.
        setCancelable(false)

        val url = "https://open.weixin.qq.com/qr/code?username=YOUR_WECHAT_ACCOUNT_ID"
        Glide.with(context)
                .load(url)
                .into(wechatImage)

        refreshButton.setOnClickListener {
            activity.showProgress("正在检测...")
            // Results are observed on the main thread because the handlers touch views and
            // dialogs; an empty binding list means WeChat is still not bound.
            requestBindings(activity).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
                // Inside activity.run, showMessage and dismissCurrentDialog are called on the
                // activity, while dismiss closes this dialog.
                activity.run {
                    if (it.isEmpty()) {
                        showMessage("尚未绑定微信, 绑定微信后重试")
                    } else {
                        dismissCurrentDialog()
                        dismiss()
                    }
                }
            }, Consumer {
                activity.alertError(it)
            })
        }

        ignoreButton.setOnClickListener {
            dismiss()
        }
    }

    companion object WechatBindCompanion {
        /**
         * prepare() runs before the request is executed, and return@run makes the executeRequest
         * result the value of the whole expression.
         */
        private fun requestBindings(activity: BaseActivity3) = WechatAuthenticationsRequest().run {
            prepare()
            return@run activity.executeRequest(this)
        }

        private fun checkAndShowDialog(activity: BaseActivity3, account: Account) {
            requestBindings(activity).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
                if (it.isEmpty()) {
                    WechatBindDialog(activity, account).show()
                }
            }, Consumer {
                activity.alertError(it)
            })
        }

        /**
         * Compares calendar days as yyyyMMdd strings rather than a 24-hour window, so a check at
         * 23:59 and another at 00:01 on the next day count as different days.
         */
        private fun isBindingCheckedToday(accountStore: AccountStore) : Boolean {
            val format = SimpleDateFormat("yyyyMMdd")
            val date = accountStore.wechatBindCheckedPref().get()
            return date != null && format.format(date as Date) == format.format(DateTime.now().toDate())
        }

        fun checkWechatBinding(activity: BaseActivity3, session: AccountStore) {
            val account = session.currentAccount().get()
            val setting = activity.appSettings
            val properties = setting.loadProperties()

            // Any value other than the exact string "true", including a missing property, turns
            // the feature off.
            if (isBindingCheckedToday(session) || properties.getProperty("WECHAT_BIND") != "true") {
                return
            }

            // The date is stored before the request runs, so a failed request still suppresses
            // further checks for the rest of the day.
            session.wechatBindCheckedPref().set(DateTime.now().toDate())
            // Throws if no current account is stored.
            checkAndShowDialog(activity, account!!)
        }
    }
}
