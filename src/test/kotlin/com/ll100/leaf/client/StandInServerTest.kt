/*
 * Runs the app's own MainApplication client and token holder against a StandInServer, started
 * before each test and shut down after it. The test logs in, makes the server reject the current
 * access token, and then sends a profile update that can only succeed after a token refresh.
 */
package com.ll100.leaf.client

import com.ll100.leaf.MainApplication
import com.ll100.leaf.model.AuthSession
import io.reactivex.Observable
import io.reactivex.observers.TestObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.StandInServer
import java.util.concurrent.TimeUnit

/** The stand-in server through the app's own request classes and the LeafClient that MainApplication builds. */
@RunWith(RobolectricTestRunner::class)
class StandInServerTest {
  private lateinit var server: StandInServer
  /**
   * A getter, so every use reads the current Robolectric application; the cast fails if that
   * application is not a MainApplication.
   */
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @Before
  fun start() {
    server = StandInServer.fromSettings().start(18080)
  }

  @After
  fun stop() = server.shutdown()

  /**
   * Unlike LeafClientTest.run this does not pump the main looper; it simply waits up to 10 s.
   */
  private fun <T> run(observable: Observable<T>): TestObserver<T> =
      observable.test().also { it.await(10, TimeUnit.SECONDS) }.assertTerminated()

  private fun logIn(password: String) = app.leafClient.execute(AccessTokenRequest().also {
    it.setLogin("student")
    it.setPassword(password)
  })

  private fun account() = run(app.leafClient.execute(AccountRequest().also { it.prepare() })).values().single()

  @Test
  fun refreshesAnExpiredTokenAndSeesItsOwnChanges() {
    app.tokenHolder.setToken(run(logIn("student-pass")).values().single())
    val first: AuthSession = app.tokenHolder.token
    // After this call the held token is rejected, so the update below needs a refresh before it
    // can succeed.
    server.expireAccessTokens()
    run(app.leafClient.execute(ProfileUpdate().also {
      it.setNickname("小明")
      it.submit()
    }))
    // A new access token shows that the refresh happened, and the nickname read back shows that
    // the server stored the update.
    assertNotEquals(first.accessToken, app.tokenHolder.token.accessToken)
    assertEquals("小明", account().nickname)
  }
}
