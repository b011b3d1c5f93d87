package com.ll100.leaf.widget.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI

/**
 * Shares the web page of a homework's results ([url]) to a WeChat chat or the WeChat moments, or
 * copies its link. The shared card is titled with the class and the courseware and says when it
 * was published.
 */
class ShareDialog(
    val activity: BaseActivity,
    val url: String,
    val coursewareName: String,
    val clazzName: String,
    val publishedAt: String
) : AlertDialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_share)
        findViewById<TextView>(R.id.share_title_text)!!.text = title()
        findViewById<TextView>(R.id.share_detail_text)!!.text = description()
        findViewById<TextView>(R.id.share_session_button)!!.setOnClickListener { shareToWechat(SendMessageToWX.Req.WXSceneSession) }
        findViewById<TextView>(R.id.share_timeline_button)!!.setOnClickListener { shareToWechat(SendMessageToWX.Req.WXSceneTimeline) }
        findViewById<TextView>(R.id.share_copy_button)!!.setOnClickListener { copyLink() }
        findViewById<TextView>(R.id.share_cancel_button)!!.setOnClickListener { dismiss() }
    }

    private fun title(): String = "$clazzName · $coursewareName"

    private fun description(): String = "发布于 $publishedAt"

    private fun shareToWechat(scene: Int) {
        // The WeChat API is set up with the app's services at login; without it, or without
        // WeChat on the device, nothing can be sent.
        val api: IWXAPI? = try {
            activity.app.wxApi
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        if (api == null || !api.isWXAppInstalled) {
            toast("未安装微信, 可复制链接后分享")
            return
        }
        val page = WXWebpageObject()
        page.webpageUrl = url
        val message = WXMediaMessage(page)
        message.title = title()
        message.description = description()
        val request = SendMessageToWX.Req()
        request.transaction = "webpage" + System.currentTimeMillis()
        request.message = message
        request.scene = scene
        api.sendReq(request)
        dismiss()
    }

    private fun copyLink() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(title(), url))
        toast("链接已复制")
        dismiss()
    }

    private fun toast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
