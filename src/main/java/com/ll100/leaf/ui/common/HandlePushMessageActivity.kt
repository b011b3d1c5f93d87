/*
 * Opens the url from the push payload's JSON "data" extra in whatever app handles ACTION_VIEW for
 * it, then closes itself.
 */
package com.ll100.leaf.ui.common

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class HandlePushMessageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val data = intent.getStringExtra("data")
        val json = JSONObject(data)
        val url = if (json.has("url")) json.getString("url") else null

        // When there is no url, the activity stays open.
        if (url != null) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            finish()
        }
    }
}
