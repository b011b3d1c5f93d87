/*
 * Runs LeafClient with its token-refresh and Basic-auth interceptors against two servers: a
 * loopback MockWebServer that answers from a queue of scripted responses, and a StandInServer for
 * login and upload. Every client a test builds shares one TokenHolder, so tests sign in before a
 * call and read the refreshed session afterwards. Each call goes through run(), which waits for
 * the Observable to end, and then the test checks what the server received, in the order it
 * arrived. A test must enqueue one response for each request it expects the client to send.
 */
package com.ll100.leaf.client

import com.ll100.leaf.model.Account
import com.ll100.leaf.model.AuthSession
import io.reactivex.Observable
import io.reactivex.observers.TestObserver
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import standin.server.StandInServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.util.Properties
import java.util.concurrent.TimeUnit

/**
 * The client as MainApplication wires it (token refresh, then Basic auth; SessionSyncInterceptor passes requests
 * through unchanged and lives in base/, so it is left out), against a scripted loopback server and the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LeafClientTest {
  /**
   * Read relative to the working directory, so the tests must run from the module root; a missing
   * file throws FileNotFoundException while the test instance is being built.
   */
  private val settings = Properties().apply { File("src/main/assets/settings.properties").inputStream().use { load(it) } }
  /**
   * Port 0 lets the system pick a free port, and binding to loopback keeps web.url() pointing at
   * that same address.
   */
  private val web = MockWebServer().apply { start(InetAddress.getLoopbackAddress(), 0) }
  /**
   * Stays null unless standIn() is called, so stop() shuts down only a server that was started.
   */
  private var standIn: StandInServer? = null
  private val tokens = TokenHolder()

  @After
  fun stop() {
    web.shutdown()
    standIn?.shutdown()
  }

  /**
   * The refresh interceptor is added first and is given the client itself; the replay test shows
   * its refresh call reaching the same server with a Basic header.
   */
  private fun client(baseUrl: String) = LeafClient(OkHttpClient(), baseUrl, "leaf-test/1.0").also {
    it.interceptors.add(TokenRefreshInterceptor(tokens, it))
    it.interceptors.add(BasicAuthInterceptor(settings))
  }

  private fun scripted() = client(web.url("/").toString().trimEnd('/'))

  /**
   * Bodies are written with single quotes and turned into double quotes here, so no scripted body
   * can contain a literal apostrophe.
   */
  private fun json(code: Int, body: String) = MockResponse().setResponseCode(code)
      .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.replace('\'', '"'))

  private fun signIn(access: String, refresh: String) = tokens.setToken(AuthSession().also {
    it.accessToken = access
    it.refreshToken = refresh
  })

  private fun account() = AccountRequest().also { it.prepare() }

  /** Waits for the end while running the main looper, where the upload library reports its results. */
  private fun <T> run(observable: Observable<T>): TestObserver<T> {
    // Polls in 10 ms steps and idles the main looper between waits, stopping after about 10 s;
    // assertTerminated then fails the test if the stream has not ended.
    val observer = observable.test()
    val deadline = System.currentTimeMillis() + 10_000
    while (!observer.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) ShadowLooper.idleMainLooper()
    return observer.assertTerminated()
  }

  /**
   * single() fails unless the stream ended with exactly one error.
   */
  private fun <T> failure(observable: Observable<T>): Throwable = run(observable).errors().single()

  /**
   * is_member_expired and unreaded_notices_count = 2 are the values the first test's assertions
   * depend on.
   */
  private val studentJson = "{'id': 1, 'type': 'Student', 'name': '李明', 'usercode': 'S1', 'is_member_expired': true," +
      " 'student_extra': {'unreaded_notices_count': 2}}"

  @Test
  fun requestCarriesTheBearerTokenAndParsesItsModel() {
    signIn("old", "r1")
    web.enqueue(json(200, studentJson))

    val account = run(scripted().execute(account())).values().single()

    assertTrue(account.isStudent)
    assertEquals(2, account.studentExtra!!.unreadedNoticesCount)
    assertTrue(!account.subscribed("english"))
    val sent = web.takeRequest()
    assertEquals("/v3/account", sent.path)
    assertEquals("Bearer old", sent.getHeader("Authorization"))
    assertEquals("leaf-test/1.0", sent.getHeader("User-Agent"))
  }

  @Test
  fun anExpiredTokenIsRefreshedOnceAndTheRequestReplayed() {
    signIn("old", "r1")
    // The three responses are consumed in order: the original call, the refresh, and the replay.
    web.enqueue(json(401, "{'error': 'invalid_token'}"))
    web.enqueue(json(200, "{'access_token': 'new', 'refresh_token': 'r2'}"))
    web.enqueue(json(200, studentJson))

    assertEquals(1L, run(scripted().execute(account())).values().single().id)

    assertEquals("Bearer old", web.takeRequest().getHeader("Authorization"))
    val refresh = web.takeRequest()
    assertEquals("/oauth/token", refresh.path)
    assertTrue(refresh.getHeader("Authorization")!!.startsWith("Basic "))
    // The refresh form carries the rejected access token and the stored refresh token.
    assertEquals("grant_type=refresh_token&token=old&refresh_token=r1", refresh.body.readUtf8())
    assertEquals("Bearer new", web.takeRequest().getHeader("Authorization"))
    assertEquals(3, web.requestCount)
    // The holder now keeps the refresh token from the refresh response.
    assertEquals("r2", tokens.token.refreshToken)
  }

  @Test
  fun aSecondRejectionAfterTheRefreshFails() {
    signIn("old", "r1")
    // The replay is rejected again, and no second refresh follows; exactly three requests reach
    // the server.
    web.enqueue(json(401, "{}"))
    web.enqueue(json(200, "{'access_token': 'new', 'refresh_token': 'r2'}"))
    web.enqueue(json(401, "{}"))

    assertTrue(failure(scripted().execute(account())).message!!.startsWith("用户凭证过期"))
    assertEquals(3, web.requestCount)
  }

  @Test
  fun failedStatusesMapToTheirErrors() {
    // A 422 becomes ClientRequestInvalidException, and its message is the single password error.
    web.enqueue(json(422, "{'errors': {'password': ['密码太短']}}"))
    val invalid = failure(scripted().execute(PasswordChangeRequest().also { it.prepare() }))
    assertTrue(invalid is ClientRequestInvalidException)
    assertEquals("密码太短", invalid.message)

    web.enqueue(json(402, "{}"))
    assertEquals("无法使用该功能, 请去家长端开通", failure(scripted().execute(account())).message)

    web.enqueue(json(412, "{'error': 'captcha', 'captcha_key': 'k1', 'captcha_image_url': 'http://x/k1.png'}"))
    val captcha = failure(scripted().execute(account())) as ClientCaptchaRequiredException
    assertEquals("k1", captcha.captchaError.captchaKey)

    web.enqueue(json(401, "{}"))
    assertTrue(failure(scripted().execute(account())) is ClientUnauthorizedException)

    // A dropped connection surfaces as an IOException.
    web.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
    assertTrue(failure(scripted().execute(account())) is IOException)

    web.enqueue(json(429, "{}")) // only a 410 means an outdated client
    assertTrue(failure(scripted().execute(account())).message!!.startsWith("接收数据失败, 错误码: 429"))

    web.enqueue(json(400, "{'errors': {'login': ['不能为空']}}")) // a 400 that names no error
    val rejected = failure(login(scripted(), "student-pass"))
    assertEquals(ClientRequestException::class.java, rejected.javaClass)
    assertTrue(rejected.message!!.startsWith("接收数据失败, 错误码: 400"))
  }

  private fun standIn(): LeafClient {
    // The server is kept in the field so that stop() can shut it down.
    val server = StandInServer.fromSettings().start()
    standIn = server
    return client("http://127.0.0.1:${server.port}")
  }

  private fun login(client: LeafClient, password: String) = client.execute(AccessTokenRequest().also {
    it.setLogin("student")
    it.setPassword(password)
    it.setAuthcode("")
  })

  @Test
  fun aWrongPasswordShowsTheServersMessage() {
    val failure = failure(login(standIn(), "wrong"))
    assertEquals(ClientRequestException::class.java, failure.javaClass)
    assertEquals("用户名或密码无效.", failure.message)
  }

  @Test
  fun anAvatarIsUploadedToTheHostTheTokenRequestNames() {
    val client = standIn()
    tokens.setToken(run(login(client, "student-pass")).values().single())
    // Three known bytes, compared after the download at the end of the test.
    val avatar = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }

    val account: Account = run(client.execute(ProfileUpdate().also { it.setAvatar(avatar); it.submit() })).values().single()

    assertTrue(account.avatarUrl!!.endsWith("uploads/student/" + avatar.name))
    // Fetched with a plain OkHttpClient that has no interceptors, so the stored file must be
    // readable without auth headers.
    val stored = OkHttpClient().newCall(okhttp3.Request.Builder().url(account.avatarUrl!!).build()).execute()
    assertEquals(listOf<Byte>(1, 2, 3), stored.body!!.bytes().toList())
  }
}
