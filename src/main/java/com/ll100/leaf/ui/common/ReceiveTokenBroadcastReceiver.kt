/*
 * Accepts an access token from a broadcast and installs it only when the sender's server matches
 * this build's base URL. It then fetches the account and stores it in the session, or clears the
 * session if the request fails.
 */
package com.ll100.leaf.ui.common

import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.model.AuthSession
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
            // A token handed over for another server than the one this build talks to is not taken.
            if (apiHost.trimEnd('/') != application.settings.baseUrl.trimEnd('/')) return
            // The token is stored before the account request runs, and a failed request clears the
            // session again.
            application.tokenHolder.setToken(AuthSession().also { it.accessToken = token })
            application.leafClient.execute(AccountRequest().also { it.prepare() })
                .subscribe({ account -> application.session.updateAccount(account) }, { application.session.clear() })
        }
    }
}
