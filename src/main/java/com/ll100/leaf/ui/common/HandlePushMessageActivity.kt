package com.ll100.leaf.ui.common

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ll100.leaf.MainApplication
import org.json.JSONObject

class HandlePushMessageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val data = intent.getStringExtra("data")
        val json = JSONObject(data)
        val url = json.getString("url")

        if (url != null) {
            (application as MainApplication).sdkManager.handleUri(Uri.parse(url))
            finish()
        }
    }
}
