package com.ll100.leaf.ui.common

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ll100.leaf.MainApplication

class ReceiveTokenBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val application = context.applicationContext as MainApplication

        val token = intent.extras?.getString("token")
        val apiHost = intent.extras?.getString("pusher")

        if(token != null && apiHost != null) {
            application.getPreferencesHolder().getTokenStore().saveToken(token, apiHost).subscribe()
        }
    }
}
