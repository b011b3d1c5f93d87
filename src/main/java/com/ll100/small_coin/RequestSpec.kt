/*
 * Lets the app register its device with the server and then update the device's push settings and
 * check for upgrades. baseUrl, setCredentials and setAppInfo must all run before the first
 * request, since reading an unset lateinit property throws UninitializedPropertyAccessException.
 * loadDevice sends the credentials and the build's brand, model and OS version, and keeps the
 * returned Device. registerDevice and checkUpgrade get that Device through currentDevice, which
 * registers first when none is kept. They then send its token on the follow-up request.
 */
package com.ll100.small_coin

import android.content.Context
import android.os.Build
import com.ll100.small_coin.api.ApiClient
import com.ll100.small_coin.api.ClientRegisterRequest
import com.ll100.small_coin.api.DeviceUpdateRequest
import com.ll100.small_coin.api.UpgradeCheckRequest
import com.ll100.small_coin.model.Device
import com.ll100.small_coin.model.UpgradeInfo
import io.reactivex.Observable

/**
 * The app's side of the device service: registers this device once (Basic client credentials),
 * then updates its pusher and topics and checks for upgrades with the device token.
 */
class RequestSpec(private val context: Context) {
    private val client = ApiClient()
    /**
     * Null until a registration answer arrives, and nothing here clears it, so one token serves
     * every later call on this object.
     */
    private var device: Device? = null

    /**
     * Public so the caller can set it; every request built below copies it at build time.
     */
    lateinit var baseUrl: String
    private lateinit var clientId: String
    private lateinit var clientSecret: String
    private lateinit var version: String
    private lateinit var revision: String
    private lateinit var uid: String
    private lateinit var channel: String

    fun setCredentials(clientId: String, clientSecret: String) {
        this.clientId = clientId
        this.clientSecret = clientSecret
    }

    fun setAppInfo(version: String, revision: String, uid: String, channel: String) {
        this.version = version
        this.revision = revision
        this.uid = uid
        this.channel = channel
    }

    // Registers the device; the server answers the same device for the same uid.
    fun loadDevice(): Observable<Device> {
        val request = ClientRegisterRequest()
        request.baseUrl = baseUrl
        request.register(clientId, clientSecret)
        request.setAppVersion(version)
        request.setAppRevision(revision)
        request.setUid(uid)
        request.setClientReleaseChannel(channel)
        request.setBrand(Build.BRAND)
        request.setModel(Build.MODEL)
        request.setAndroidOs()
        request.setOsVersion(Build.VERSION.RELEASE)
        // The Device is kept only when the fetch emits; a failed registration leaves the cache
        // null, so the next call registers again.
        return client.fetch(request).doOnNext { device = it }
    }

    fun registerDevice(pusher: String, topics: List<String>): Observable<Device> {
        // flatMap chains the update after any registration currentDevice has to do, so the token
        // is known before this request is built.
        return currentDevice().flatMap {
            val request = DeviceUpdateRequest()
            request.baseUrl = baseUrl
            request.updateDevice(it.token)
            request.setPusher(pusher)
            request.setTopics(topics)
            client.fetch(request)
        }
    }

    fun checkUpgrade(): Observable<UpgradeInfo> {
        return currentDevice().flatMap {
            val request = UpgradeCheckRequest()
            request.baseUrl = baseUrl
            // checkUpgrade(token) returns the request that is fetched, unlike the update above,
            // which is built by setters.
            client.fetch(request.checkUpgrade(it.token))
        }
    }

    private fun currentDevice(): Observable<Device> {
        // Two calls made before the first registration answers both find null, and each sends its
        // own registration.
        return device?.let { Observable.just(it) } ?: loadDevice()
    }
}
