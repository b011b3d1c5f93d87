package com.ll100.leaf.startup

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.ll100.leaf.base.AccountObserver
import com.ll100.leaf.model.Account

/**
 * Opens the app's links (from the launch intent) in the screen of this app that
 * handles them. The third-party SDK it once set up for the signed-in user is not part of this
 * build, so sign-in, sign-out and reset() have nothing to tell it.
 */
class SdkManager : AccountObserver {
    private lateinit var application: Application

    fun setup(application: Application) {
        this.application = application
    }

    // A link no screen of this app handles is ignored.
    fun handleUri(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage(application.packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(application.packageManager) != null) {
            application.startActivity(intent)
        }
    }

    fun reset() {}

    override fun onLogin(account: Account) {}

    override fun onAccountChanged(newAccount: Account, oldAccount: Account?) {}

    override fun onLogout() {}
}
