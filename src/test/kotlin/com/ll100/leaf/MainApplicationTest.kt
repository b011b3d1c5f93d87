/*
 * Checks what MainApplication sets up when Robolectric creates it, against a StandInServer on port
 * 18080. The checks cover the base URL of the settings and the client, the release channel, the
 * order of the client's interceptors and an empty session. They also cover buckets surviving a
 * re-created bundle store, and the device registering with the server. The server is started once
 * for the class before any test and shut down after all of them, so every test's application talks
 * to the same store.
 */
package com.ll100.leaf

import android.content.Intent
import com.ll100.leaf.base.SessionSyncInterceptor
import com.ll100.leaf.client.BasicAuthInterceptor
import com.ll100.leaf.client.TokenRefreshInterceptor
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.StandInServer

/** Robolectric creates MainApplication from the manifest; its onCreate runs against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  /**
   * A getter rather than a stored value, so each access returns the application Robolectric
   * created for the running test.
   */
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun loadsSettingsAndBuildsTheClient() {
    assertEquals("http://127.0.0.1:18080", app.settings.baseUrl)
    assertEquals("http://127.0.0.1:18080", app.leafClient.baseUrl)
    assertEquals("stable", app.settings.appChannel())
    // The order is asserted, not just the set, so moving any interceptor in the client's chain
    // fails this test.
    assertEquals(
      listOf(TokenRefreshInterceptor::class.java, BasicAuthInterceptor::class.java, SessionSyncInterceptor::class.java),
      app.leafClient.interceptors.map { it.javaClass })
    assertNull(app.session.currentAccount().get())
  }

  @Test
  fun keepsBucketsInTheBundleStore() {
    val bucket = app.bucketManager.create()
    bucket.put("schoolbook", arrayListOf("Unit 1", "Unit 2"))
    bucket.save()
    // single() fails unless the saved bucket yields exactly one pair: the extra name and the id
    // that an intent carries to find it again.
    val (extra, id) = bucket.toPairs().single()
    val intent = Intent().putExtra(extra, id as String)

    app.initBundleStore() // a new bus over bundles.sqlite, as after a restart of the process
    assertEquals(arrayListOf("Unit 1", "Unit 2"), app.bucketManager.obtain(intent).get("schoolbook"))

    // A released bucket is not found after the next re-created store, so get returns null for its
    // key.
    app.bucketManager.release(app.bucketManager.obtain(intent))
    app.initBundleStore()
    assertNull(app.bucketManager.obtain(intent).get("schoolbook"))
  }

  @Test
  fun registersTheDeviceWithTheServer() {
    val uid = app.getOrCreateUuid()
    var device = server.store.find("/api/v1/devices", "uid", uid)
    // Registration is not waited on by the application, so the store is polled every 50 ms for up
    // to 10 s (about 200 tries) before failing.
    val deadline = System.currentTimeMillis() + 10_000
    while (device == null && System.currentTimeMillis() < deadline) {
      Thread.sleep(50)
      device = server.store.find("/api/v1/devices", "uid", uid)
    }
    assertNotNull("no device registered for $uid", device)
    assertEquals("stable", device!!["client_release_channel"].asString)
    assertEquals("Android", device["os"].asString)
  }

  companion object {
    private lateinit var server: StandInServer

    @BeforeClass
    @JvmStatic
    fun startServer() {
      // The port matches the base URL asserted above, so the application's requests reach this
      // server.
      server = StandInServer.fromSettings().start(18080)
    }

    @AfterClass
    @JvmStatic
    fun stopServer() {
      server.shutdown()
    }
  }
}
