/*
 * Loads a web page into a CommonWebView and adds a toolbar menu action that opens a ShareDialog
 * for it. loadData reads the URL and three labels from the launching intent's string extras. It
 * then loads the page and wires the menu, so the lateinit fields hold values only after that call.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.widget.dialog.ShareDialog
import com.ll100.leaf.ui.common.widget.CommonWebView
import com.ll100.common.layout.ActivityLayout

@ActivityLayout(R.layout.activity_share_web)
class ShareWebViewContainerActivity : BaseActivity3() {

    lateinit var url: String
    lateinit var coursewareName: String
    lateinit var publishedAt: String
    lateinit var clazzName: String

    val webView: CommonWebView
        get() = findViewById(R.id.web_view)

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        toolbar!!.setBackgroundColor(ContextCompat.getColor(this, R.color.default_background_color))

        // Each extra is forced non-null, so launching without any one of these four keys throws
        // here.
        url = intent.getStringExtra("url")!!
        coursewareName = intent.getStringExtra("coursewareName")!!
        clazzName = intent.getStringExtra("clazzName")!!
        publishedAt = intent.getStringExtra("publishedAt")!!

        webView.loadUrl(url)
        setMenuAction("分享", View.OnClickListener {
            ShareDialog(this, url, coursewareName, clazzName, publishedAt).show()
        })
    }
}
