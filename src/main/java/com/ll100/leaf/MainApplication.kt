/*
 * Application entry point that builds the app-wide services and exposes them to the rest of the
 * app through AppContainer. onCreate loads preferences and bundled settings, then builds the HTTP
 * client, LeafClient and account session. It then attaches the push registrar, SDK manager, theme
 * switcher and other components as observers of that session, so they follow account changes.
 * reset sets up a second group of SDKs separately. On a foreground resume the app clears
 * notifications, broadcasts an update check, and after a long absence re-fetches the account.
 */
package com.ll100.leaf

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import androidx.core.content.edit
import androidx.core.content.pm.PackageInfoCompat
import androidx.multidex.MultiDexApplication
import com.facebook.stetho.Stetho
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.agconnect.config.LazyInputStream
import com.iflytek.cloud.SpeechUtility
import com.ll100.bang_speak.R
import com.ll100.leaf.base.AccountStore
import com.ll100.leaf.base.AppContainer
import com.ll100.leaf.base.BundleBus
import com.ll100.leaf.base.BundleStore
import com.ll100.leaf.base.FormulaCache
import com.ll100.leaf.base.SessionSyncInterceptor
import com.ll100.leaf.base.Settings
import com.ll100.leaf.base.TokenStore
import com.ll100.leaf.base.Theme
import com.ll100.leaf.client.AccountRequest
import com.ll100.leaf.client.BasicAuthInterceptor
import com.ll100.leaf.client.LeafClient
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.client.TokenRefreshInterceptor
import com.ll100.leaf.model.Account
import com.ll100.leaf.startup.ActivityTracker
import com.ll100.leaf.startup.AnalyticsTracker
import com.ll100.leaf.startup.ForegroundListener
import com.ll100.leaf.startup.PushRegistrar
import com.ll100.leaf.startup.SdkManager
import com.ll100.leaf.startup.SentryInitializer
import com.ll100.leaf.startup.ThemeSwitcher
import com.ll100.leaf.ui.common.other.defaults.UpdateDefaults
import com.ll100.small_coin.util.DeviceUtils
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.QbSdk
import io.github.devzwy.nsfw.NSFWException
import io.github.devzwy.nsfw.NSFWHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.plugins.RxJavaPlugins
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.jetbrains.anko.db.BLOB
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createIndex
import org.jetbrains.anko.db.createTable
import org.jetbrains.anko.db.dropTable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

class MainApplication : MultiDexApplication(), ForegroundListener, AppContainer {
    /**
     * Every lateinit field here is assigned during onCreate except wxApi, which only reset sets;
     * reading one earlier throws UninitializedPropertyAccessException.
     */
    override lateinit var settings: Settings
    override lateinit var tokenHolder: TokenHolder
    override lateinit var leafClient: LeafClient
    override lateinit var session: AccountStore
    override lateinit var theme: Theme
    override lateinit var sharedPreferences: SharedPreferences
    override lateinit var bucketManager: BundleBus
    override lateinit var wxApi: IWXAPI
    override lateinit var smallCoinManager: PushRegistrar
    /**
     * Starts null and is not assigned in this class.
     */
    override var audioDir: File? = null
    override lateinit var formulaCache: FormulaCache
    private val analyticsTracker = AnalyticsTracker()
    private val activityTracker = ActivityTracker()

    val sentryInitializer = SentryInitializer()
    val sdkManager = SdkManager()

    /**
     * Runs after the property initializers above, so activityTracker is already set when analytics
     * returns it; this registers the application as the tracker's ForegroundListener.
     */
    init {
        analytics.addListener(this)
    }

    /**
     * Used as the global RxJava error handler, so errors RxJava cannot deliver are swallowed
     * instead of rethrown, which would otherwise crash the app.
     */
    private object StartupErrorIgnorer : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            // Errors are ignored
        }
    }

    private fun setRxErrorHandler() {
        RxJavaPlugins.setErrorHandler(StartupErrorIgnorer)
    }

    private fun initSmallCoin() {
        smallCoinManager = PushRegistrar()
        // Needs settings, the persisted UUID and packageInfo, and observes the session, so it must
        // run after initLeafClient.
        smallCoinManager.register(settings, getOrCreateUuid(), packageInfo, this)
        session.addObserver(smallCoinManager)
    }

    private fun initSpeech() {
        val appId = "YOUR_IFLYTEK_APP_ID"
        SpeechUtility.createUtility(this@MainApplication, "appid=$appId")
    }

    private fun initThemeBinder() {
        val binder = ThemeSwitcher()
        binder.initialize(theme)
        session.addObserver(binder)
    }

    private fun initSdk() {
        sdkManager.setup(this@MainApplication)
        session.addObserver(sdkManager)
    }

    private fun initWeChat() {
        // The same wechatAppId creates and registers the API; true turns on the SDK's signature
        // check.
        wxApi = WXAPIFactory.createWXAPI(this@MainApplication, settings.wechatAppId, true)
        wxApi.registerApp(settings.wechatAppId)
    }

    private fun createHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        builder.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        builder.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)

        // Network interceptors see each request as sent on the wire and are skipped for responses
        // served from the cache.
        Stetho.initializeWithDefaults(this@MainApplication)
        builder.addNetworkInterceptor(StethoInterceptor())

        val interceptor = HttpLoggingInterceptor()
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC)
        builder.addNetworkInterceptor(interceptor)

        // Responses are cached in a HttpResponseCache subdirectory of cacheDir, capped at 10 MiB;
        // with a null cacheDir no cache is set.
        var cacheDirectory: File? = cacheDir
        cacheDirectory?.let {
            cacheDirectory = File(it, "HttpResponseCache")
            builder.cache(Cache(cacheDirectory!!, DISK_CACHE_SIZE))
        }

        return builder.build()
    }

    private fun initLeafClient() {
        tokenHolder = TokenStore(sharedPreferences)
        val httpClient = createHttpClient()

        val baseUrl = settings.baseUrl
        // Produces a value such as site/2.1.0-210 (Android; U; arm64-v8a-11; zh-CN) from the
        // site_id string, version name and code, ABI, OS release and default locale.
        val userAgent = getString(R.string.site_id) +
                "/" +
                packageInfo.versionName +
                "-" +
                PackageInfoCompat.getLongVersionCode(packageInfo) +
                " (Android; U; " +
                Build.CPU_ABI +
                "-" +
                Build.VERSION.RELEASE +
                "; " +
                Locale.getDefault().language +
                "-" +
                Locale.getDefault().country +
                ")"

        leafClient = LeafClient(httpClient, baseUrl, userAgent)
        // The session takes the client and token store, so it comes after both; every later
        // session.addObserver call depends on it.
        session = AccountStore(leafClient, sharedPreferences, tokenHolder)

        // Appended in the order token refresh, basic auth, session sync; the refresh and sync
        // interceptors hold the same client they are added to.
        val refreshInterceptor = TokenRefreshInterceptor(tokenHolder, leafClient)
        leafClient.interceptors.add(refreshInterceptor)
        val basicAuthInterceptor = BasicAuthInterceptor(settings.basicAuth)
        leafClient.interceptors.add(basicAuthInterceptor)
        val sessionInterceptor = SessionSyncInterceptor(leafClient, session)
        leafClient.interceptors.add(sessionInterceptor)
    }

    private fun initSyncManager() {
        if (settings.analyticsDisabled) return

        // Keyed by the same persisted device UUID as the push registrar.
        getMixpanel().initialize(this@MainApplication, getOrCreateUuid())
        session.addObserver(getMixpanel())
    }

    /**
     * Sets up SentryInitializer and subscribes it to the session; called from reset, not onCreate.
     */
    fun initThemeManager() {
        sentryInitializer.initSentry(this@MainApplication)
        session.addObserver(sentryInitializer)
    }

    fun initTbs() {
        val map: MutableMap<String, Any> = HashMap()
        map["use_speedy_classloader"] = true
        map["use_dexloader_service"] = true
        QbSdk.initTbsSettings(map)

        // The loader options are applied before the X5 environment starts; null means no
        // completion callback.
        QbSdk.initX5Environment(this, null)
        QbSdk.setDownloadWithoutWifi(true)
    }

    fun sendUpdateBroadcast() {
        val intent = Intent()
        intent.action = VersionBroadcastReceiver.updateAction
        // Restricting the package keeps the broadcast inside this app; VersionBroadcastReceiver
        // handles this action.
        intent.setPackage(this@MainApplication.packageName)
        sendBroadcast(intent)
    }

    fun fetchLatestVersion() {
        var account = session.currentAccount().get()
        val request = AccountRequest()
        request.prepare()

        // The stored account is refreshed only when the fetched account equals the current one;
        // any difference or a request error other than a network failure invalidates the session.
        // The result is handled on the main thread, where the session's observers are added.
        leafClient.execute(request).observeOn(AndroidSchedulers.mainThread()).subscribe({ remoteAccount: Account? ->
            if (account == remoteAccount) {
                session.updateAccount(remoteAccount!!)
                account = remoteAccount
            } else {
                session.clear()
            }
        }, {
            if (it !is IOException) {
                session.clear()
            }
        })
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs before onCreate; on Huawei devices the AppGallery Connect config is overlaid with
        // the bundled agconnect-services.json, and get returns null if that asset cannot be
        // opened.
        if (DeviceUtils.isHuawei()) {
            val agConfig = AGConnectServicesConfig.fromContext(this)
            agConfig.overlayWith(object : LazyInputStream(this@MainApplication) {
                override fun get(context: Context): InputStream? {
                    var inputStream: InputStream? = null
                    try {
                        inputStream = context.assets.open("agconnect-services.json")
                    } catch (e: IOException) {
                        // ignore
                    }
                    return inputStream
                }
            })
        }
    }

    override fun getMixpanel(): AnalyticsTracker {
        return analyticsTracker
    }

    override fun postTask(callback: Runnable) {
        // tokenHolder is set in initLeafClient, so calling this before onCreate throws.
        tokenHolder.runIfPresent(callback)
    }

    /**
     * Each call initializes these SDKs again and re-adds the Sentry and analytics session
     * observers.
     */
    override fun reset() {
        initThemeManager()
        initSpeech()
        initSyncManager()
        initWeChat()
        initTbs()
    }

    override val packageInfo: PackageInfo
        get() {
            // Looks up this app's own package with no flags; NameNotFoundException is rethrown
            // unchecked.
            try {
                return packageManager.getPackageInfo(packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                throw RuntimeException(e)
            }
        }

    override fun onForegroundResumed(duration: Double) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()

        sendUpdateBroadcast()

        // Only a duration strictly above 14400 triggers the account re-fetch; every resume still
        // clears notifications and sends the update broadcast.
        if (duration > 14400) {
            fetchLatestVersion()
        }
    }

    override val analytics: ActivityTracker
        get() = activityTracker

    override fun onCreate() {
        super.onCreate()

        registerActivityLifecycleCallbacks(analytics)

        // Preferences come first because settings, theme, token store and UUID all read them.
        sharedPreferences = getSharedPreferences("com.ll100.leaf", MODE_PRIVATE)

        val stream = assets.open("settings.properties")
        // getExternalFilesDir returns null when external storage is unavailable, and the !! then
        // aborts startup.
        settings = Settings.load(stream, sharedPreferences, getExternalFilesDir("audio")!!)

        theme = Theme.fromPreferences(sharedPreferences)

        setRxErrorHandler()

        // Must precede the steps below, which observe the session it creates.
        initLeafClient()

        applyDefaultSettings()
        initSdk()
        initThemeBinder()
        initBundleStore()
        initSmallCoin()
        initFormulaCache()
        // Nothing catches an exception from initNsfw, so one ends onCreate.
        initNsfw()
    }

    fun getOrCreateUuid(): String {
        // The first call stores a random UUID; later calls return the same value. edit applies
        // asynchronously but updates the in-memory value at once.
        var uuid = sharedPreferences.getString("uuid", null)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            sharedPreferences.edit { putString("uuid", uuid) }
        }
        return uuid
    }

    fun initBundleStore() {
        // Any schema version change drops bus_objects and recreates it, discarding stored objects
        // instead of migrating them.
        val helper = object : ManagedSQLiteOpenHelper(this, "bundles.sqlite", null, 4) {
            override fun onCreate(db: SQLiteDatabase) {
                db.createTable(
                    "bus_objects", false,
                    "bucket" to TEXT,
                    "layer" to TEXT,
                    "name" to TEXT,
                    "blob" to BLOB
                )
                db.createIndex("bus_objects_bucket", "bus_objects", false, false, "bucket")
                db.createIndex("bus_objects_layer", "bus_objects", false, false, "layer")
                db.createIndex("bus_objects_name", "bus_objects", false, false, "name")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                db.dropTable("bus_objects", true)
                onCreate(db)
            }
        }

        val storage = BundleStore(helper)
        bucketManager = BundleBus(storage)
    }

    fun initFormulaCache() {
        formulaCache = FormulaCache(this)
        // Emptied on every application start.
        formulaCache.clearCache()
    }

    fun applyDefaultSettings() {
        settings.applyDefaults(UpdateDefaults.load())
    }

    @Throws(NSFWException::class, IOException::class)
    fun initNsfw() {
        NSFWHelper.openDebugLog()
        NSFWHelper.initHelper(this@MainApplication, isOpenGPU = false)
    }

    companion object {
        /**
         * Each of connect, read and write gets 30 seconds; the cache holds 10 * 1024 * 1024 =
         * 10,485,760 bytes.
         */
        private const val TIMEOUT_SECONDS = 30L
        private const val DISK_CACHE_SIZE = 10L * 1024 * 1024
    }
}
