/*
 * Registers the device for push messages and keeps its subscribed tags in step with the logged-in
 * account. register must run before any other method, since it sets the lateinit client and pusher
 * that the others read. It configures the server client, then picks a vendor push channel, then
 * loads the device record. Each account event reports pusher.code and the tag list to the server,
 * then updates the vendor channel itself.
 */
package com.ll100.leaf.startup

import android.content.Context
import android.content.pm.PackageInfo
import com.heytap.msp.push.HeytapPushManager
import com.ll100.leaf.base.AccountObserver
import com.ll100.leaf.base.Settings
import com.ll100.leaf.model.Account
import com.ll100.leaf.utils.SdkTagProvider
import com.ll100.small_coin.DefaultPushChannel
import com.ll100.small_coin.HeytapPushChannel
import com.ll100.small_coin.PushChannel
import com.ll100.small_coin.RequestSpec
import com.ll100.small_coin.SystemPushChannel
import com.ll100.small_coin.VivoPushChannel
import com.ll100.small_coin.XiaomiPushChannel
import com.ll100.small_coin.model.Device
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient
import io.reactivex.functions.Consumer

class PushRegistrar : AccountObserver {
    // 发送设备注册/通道状态的请求客户端。
    lateinit var client: RequestSpec

    // 根据厂商和能力选择的推送通道。
    lateinit var pusher: PushChannel

    // 当前要订阅的标签/频道列表。
    private var channels: List<String> = listOf()

    // 配置网络客户端（鉴权、版本信息等）。
    private fun configureClient(settings: Settings, context: Context, pInfo: PackageInfo, uid: String) {
        val p = settings.loadProperties()
        client = RequestSpec(context)

        // Credentials and the base URL come from the loaded properties. The app info sends the
        // version name, the long version code as a string, the uid and the app channel.
        val clientId = p.getProperty("SMALL_COIN_CLIENT_ID")
        val clientSecret = p.getProperty("SMALL_COIN_CLIENT_SECRET")
        client.setCredentials(clientId, clientSecret)
        client.baseUrl = p.getProperty("SMALL_COIN_BASE_URL")
        client.setAppInfo(
            pInfo.versionName,
            androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(pInfo).toString(),
            uid,
            settings.appChannel(),
        )
    }

    // 根据设备能力选择厂商通道并准备注册。
    private fun configurePusher(context: Context, settings: Settings) {
        val vivoPushClient = PushClient.getInstance(context)
        // HeytapPushManager is initialized here, ahead of the isSupportPush query in the selection
        // below.
        HeytapPushManager.init(context, false)

        // The first matching branch wins, so XiaomiPushChannel is checked before the system, vivo
        // and Heytap channels, and DefaultPushChannel is used when none apply. The Heytap branch
        // uses client, so configureClient must run before this method.
        pusher = when {
            MiPushClient.shouldUseMIUIPush(context) -> {
                XiaomiPushChannel(
                    context,
                    settings.xiaomiAppId(),
                    settings.xiaomiAppKey(),
                )
            }
            SystemPushChannel.isSupported() -> {
                // Receives the channel list held at this moment, which is empty before any login.
                SystemPushChannel(context, channels)
            }
            vivoPushClient.isSupport -> {
                VivoPushChannel(context, vivoPushClient)
            }
            HeytapPushManager.isSupportPush() -> {
                HeytapPushChannel(
                    context,
                    settings.heytapAppKey(),
                    settings.heytapAppSecret(),
                    client,
                )
            }
            else -> {
                DefaultPushChannel(
                    context,
                    settings.fallbackPushAppId(),
                    settings.fallbackPushAppKey(),
                )
            }
        }
        pusher.register()
    }

    // 登录后订阅账号频道与版本标签。
    override fun onLogin(account: Account) {
        // For example, account channels [a, b] plus version tags [v1] give [a, b, v1], which go to
        // the server and then to the vendor channel.
        channels = account.channels + SdkTagProvider.getVersionTags()
        client.registerDevice(pusher.code, channels).subscribe()
        pusher.updateChannels(channels)
    }

    // 切换账号后更新订阅标签。
    override fun onAccountChanged(newAccount: Account, oldAccount: Account?) {
        channels = newAccount.channels + SdkTagProvider.getVersionTags()
        client.registerDevice(pusher.code, channels).subscribe()
        pusher.updateChannels(channels)
    }

    // 登出后清空订阅频道。
    override fun onLogout() {
        // Reports the device with a single empty tag, then clears the vendor channel's
        // subscriptions.
        client.registerDevice(pusher.code, listOf("")).subscribe()
        pusher.clearChannels()
    }

    // 对外暴露客户端的事件流。
    fun observeEvents() = client.checkUpgrade()

    // 对外入口：完成网络与推送通道注册流程。
    fun register(settings: Settings, uid: String, packageInfo: PackageInfo, context: Context) {
        configureClient(settings, context, packageInfo, uid)
        configurePusher(context, settings)
        // Both handlers ignore their input. Passing an error consumer keeps a failed load from
        // reaching RxJava's global error handler.
        client.loadDevice().subscribe(PushSuccessHandler, PushErrorHandler)
    }

    private object PushSuccessHandler : Consumer<Device> {
        override fun accept(device: Device) {}
    }

    private object PushErrorHandler : Consumer<Throwable> {
        override fun accept(error: Throwable) {}
    }
}
