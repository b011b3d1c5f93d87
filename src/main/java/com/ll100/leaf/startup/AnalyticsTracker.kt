/*
 * Sends analytics events to Mixpanel and keeps the user profile in step with login state.
 * initialize must run first, because mixpanel stays null until then and every call here does
 * nothing. Login sets the identity that identifyUser needs before it writes profile properties.
 */
package com.ll100.leaf.startup

import android.content.Context
import com.ll100.leaf.base.AccountObserver
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.EventPropsSource
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONObject

class AnalyticsTracker : AccountObserver {
    private var mixpanel: MixpanelAPI? = null

    override fun onLogin(account: Account) {
        val usercode = account.usercode
        mixpanel?.identify(usercode)
        mixpanel?.people?.identify(usercode)
        identifyUser(account)
    }

    override fun onAccountChanged(newAccount: Account, oldAccount: Account?) {
        identifyUser(newAccount)
    }

    override fun onLogout() {
        // This event is tracked before reset, so it is still tied to the logged-in identity.
        trackEvent("用户注销")
        mixpanel?.reset()
    }

    fun trackEvent(event: String) {
        val props = JSONObject()
        mixpanel?.track(event, props)
    }

    fun trackEventWithProps(event: String, vararg trackables: EventPropsSource) {
        val props = JSONObject()
        for (trackable in trackables) {
            // When two sources share a key, the later put overwrites the earlier one, so the last
            // source wins.
            for (entry in trackable.eventProps.entries) {
                props.put(entry.key, entry.value)
            }
        }
        mixpanel?.track(event, props)
    }

    fun resetAnalytics() {
        mixpanel?.flush()
    }

    fun initialize(context: Context, deviceId: String) {
        mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN", false)

        val props = JSONObject()
        props.put("设备", "Android")
        props.put("设备号", deviceId)
        // These super properties are attached to every event tracked after this call.
        mixpanel?.registerSuperProperties(props)
    }

    fun identifyUser(account: Account) {
        val usercode = account.usercode
        // Profile properties are written only when Mixpanel's current identity is this account, as
        // after onLogin. On an account change without a matching identity, nothing is set.
        val isCurrentUserProfile = mixpanel?.distinctId == usercode
        if (isCurrentUserProfile && usercode.length != 8) {
            val trackables = mutableListOf<EventPropsSource?>()
            trackables.add(account)
            if (account.isStudent) {
                // This throws if a student account has no studentExtra; a null primaryClazz is
                // dropped by filterNotNull below.
                trackables.add(account.studentExtra!!.primaryClazz)
            }
            if (account.isTeacher) {
                trackables.add(account.teacherExtra!!)
            }

            for (trackable in trackables.filterNotNull()) {
                for (entry in trackable.eventProps.entries) {
                    mixpanel?.people?.set(entry.key, entry.value)
                }
            }

            mixpanel?.people?.unset("ticket_code")
        }
    }
}
