// Stand-in for the app's backend server, which can't be had: a plain HTTP/JSON server on the loopback interface, built
// on okhttp3's mockwebserver with a dispatcher of our own, for the tests and the start command. It speaks only
// HTTP/JSON (no app classes). Special routes: token auth, text-message codes, small_coin's /api/v1 device and upgrade
// calls, and the file upload; every other path is served from a generic JSON store (see JsonStore) seeded from
// stubs/server/data/*.json.
// The seed data holds no paid subscription or membership; only a test's own store.put(...) may add one.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Credentials
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * [clientId]/[clientSecret]: the app's CLIENT_ID/CLIENT_SECRET (Basic auth of its captcha requests); [smallCoinClient]:
 * SMALL_COIN_CLIENT_ID/SECRET for device registration (null accepts any Basic credentials).
 * Use: `val server = StandInServer.fromSettings().start(port)`, then `server.store.put(path, json)`, `server.shutdown()`.
 * Scan-to-login: a test puts `/v2/personations/<token>` = `{"login": ...}`; a new release: `/api/v1/upgrade_info`.
 */
class StandInServer(
  private val clientId: String,
  private val clientSecret: String,
  dataDir: File = File("stubs/server/data"),
  private val smallCoinClient: Pair<String, String>? = null,
) {
  val store = JsonStore(dataDir)
  private val web = MockWebServer()
  private val accessTokens = ConcurrentHashMap<String, String>()               // access token → login
  private val refreshTokens = ConcurrentHashMap<String, Pair<String, String>>() // refresh token → (login, access token)
  private val uploadTokens = ConcurrentHashMap.newKeySet<String>()
  private val files = ConcurrentHashMap<String, ByteArray>()                   // uploaded files by key
  private val random = SecureRandom()

  val port: Int get() = web.port

  fun start(port: Int = 0): StandInServer {
    web.dispatcher = Routes()
    web.start(InetAddress.getLoopbackAddress(), port)
    return this
  }

  fun shutdown() = web.shutdown()

  /** Serves [bytes] without authentication at `GET /<key>`, as a file host does (media the app plays). */
  fun putFile(key: String, bytes: ByteArray) { files[key] = bytes }

  /** Makes every issued access token unknown (as if expired); refresh tokens stay valid. */
  fun expireAccessTokens() = accessTokens.clear()

  /** One job's own routes (a file each); [route] answers a call, or null to leave it to the routes after it. */
  fun interface JobRoutes { fun route(server: StandInServer, c: Call, user: String?): MockResponse? }

  /** The jobs' routes, asked in turn after authentication and before the generic store. */
  private val jobRoutes: List<JobRoutes> =
    listOf(AccountRoutes, StudentHomeworkRoutes, SpeakingRoutes, StudentStudyRoutes, TeacherHomeworkRoutes, TeacherLessonRoutes, TeacherCartRoutes, TeacherPublishRoutes, TeacherClassRoutes)

  class Call(val req: RecordedRequest) {
    val method: String = req.method ?: "GET"
    val path: String = req.path.orEmpty().substringBefore('?')
    val query: List<Pair<String, String>> = decode(req.path.orEmpty().substringAfter('?', ""))
    val bodyBytes: ByteArray = req.body.readByteArray()
    val form: List<Pair<String, String>> =
      if (req.getHeader("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) decode(String(bodyBytes)) else emptyList()
    val auth: String = req.getHeader("Authorization").orEmpty()
    fun param(name: String) = (form + query).firstOrNull { it.first == name }?.second

    private fun decode(s: String) = s.split('&').filter { it.isNotEmpty() }.map {
      URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
  }

  private inner class Routes : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse = try {
      route(Call(request))
    } catch (e: Exception) {
      json(500, obj("error" to e.toString()))
    }.addHeader("Date", httpDate.get().format(Date()))
  }

  private fun route(c: Call): MockResponse {
    val user = accessTokens[c.auth.removePrefix("Bearer ")]?.takeIf { c.auth.startsWith("Bearer ") }
    val basic = c.auth == Credentials.basic(clientId, clientSecret)
    val p = c.path
    return when {
      p == "/v3/access_token" && c.method == "POST" -> if (basic) login(c) else invalidClient()
      p.matches(Regex("/v2/personations/[^/]+/access_token")) && c.method == "POST" -> if (!basic) invalidClient() else
        store.get(p.removeSuffix("/access_token"))?.asJsonObject?.get("login")?.asString?.let { json(200, issue(it)) } ?: notFound()
      p == "/oauth/token" && c.method == "POST" -> if (basic) refresh(c) else invalidClient()
      p == "/oauth/revoke" && c.method == "POST" -> revoke(c.param("token") ?: c.auth.removePrefix("Bearer "))
      p == "/v3/sms_confirmations" && c.method == "POST" && (basic || user != null) -> smsCode(c)
      p.startsWith("/api/v1/") -> smallCoin(c)
      p == "/" && c.method == "POST" -> upload(c)
      c.method == "GET" && files.containsKey(p.drop(1)) -> MockResponse().setBody(Buffer().write(files[p.drop(1)]!!))
      basicPaths.any { p.startsWith(it) } && (basic || user != null) -> jobRoutes.firstNotNullOfOrNull { it.route(this, c, user) } ?: rest(c, user)
      p.startsWith("/v3/reset_passwords/") -> jobRoutes.firstNotNullOfOrNull { it.route(this, c, user) } ?: notFound() // the token in the path is the credential
      user == null -> json(401, obj("error" to "invalid_token"))
      else -> jobRoutes.firstNotNullOfOrNull { it.route(this, c, user) } ?: builtIn(c, user)
    }
  }

  private fun builtIn(c: Call, user: String): MockResponse {
    val p = c.path
    return when {
      p == "/v3/account/password" && c.method == "PATCH" -> changePassword(c, user)
      p == "/v3/qiniu_upload_token" && c.method == "POST" -> json(200, uploadStorage(c, user))
      else -> rest(c, user)
    }
  }

  /** Generic REST on the store; paths under /v3/account are the signed-in user's own (key `<login>:<path>`). */
  private fun rest(c: Call, user: String?): MockResponse {
    val key = if (user != null && c.path.startsWith("/v3/account")) "$user:${c.path}" else c.path
    if (c.method != "GET") {
      val params = (c.query + c.form).flatMap { (k, v) ->
        // an upload result {"key": ...} under `x_from_qiniu` also gives `x_url`, the file's address here
        if (!k.endsWith("_from_qiniu]") && !k.endsWith("_from_qiniu")) listOf(k to v)
        else listOf(k to v, k.replace("_from_qiniu", "_url") to "http://${c.req.getHeader("Host")}/" + JsonParser.parseString(v).asJsonObject["key"].asString)
      }
      return store.write(c.method, key, params)?.let { (code, v) -> json(code, v) } ?: notFound()
    }
    val value = store.get(key) ?: return notFound()
    return if (value is JsonArray) page(c, value.toList()) else json(200, value)
  }

  /** A page of [all]: `before_row_id` (the last id of the page before, echoed from x-pagination-last-row-id), `offset`, `limit`. */
  fun page(c: Call, all: List<JsonElement>): MockResponse {
    var rows = all
    c.param("before_row_id")?.takeIf { it.isNotEmpty() }?.let { id -> rows = rows.dropWhile { idOf(it) != id }.drop(1) }
    c.param("offset")?.toIntOrNull()?.let { rows = rows.drop(it) }
    c.param("limit")?.toIntOrNull()?.let { rows = rows.take(it) }
    return json(200, JsonArray().also { a -> rows.forEach { a.add(it) } })
      .addHeader("x-pagination-last-row-id", rows.lastOrNull()?.let { idOf(it) } ?: "")
  }

  private fun idOf(e: JsonElement) = (e as? JsonObject)?.get("id")?.asString

  private fun credentials(login: String) = store.find("logins", "login", login)

  /** A password login, or a code login (login = the phone, authcode = the last code sent to it, good once). */
  private fun login(c: Call): MockResponse {
    val login = c.param("login").orEmpty()
    val authcode = c.param("authcode").orEmpty()
    val cred = if (c.param("password") == null && authcode.isNotEmpty()) {
      store.find("logins", "phone", login)?.takeIf { store.get("sms:$login")?.asJsonObject?.get("code")?.asString == authcode }
        ?.also { store.write("DELETE", "sms:$login", emptyList()) }
    } else {
      credentials(login)?.takeIf { it["password"].asString == c.param("password") }
    }
    cred ?: return json(400, obj("error" to "invalid_grant", "error_description" to "用户名或密码无效."))
    return json(200, issue(cred["login"].asString))
  }

  /** Sends a text-message code: it lands in the phone's inbox, the store key `sms:<phone>` (tests read it there). */
  private fun smsCode(c: Call): MockResponse {
    val phone = c.param("phone").orEmpty()
    val code = "%06d".format(random.nextInt(1_000_000))
    store.put("sms:$phone", obj("type" to c.param("type"), "code" to code).toString())
    val (status, sent) = store.write("POST", "/v3/sms_confirmations", listOf("phone" to phone, "type" to c.param("type").orEmpty()))!!
    return json(status, obj("id" to idOf(sent)))
  }

  private fun issue(login: String): JsonObject {
    val access = token()
    val refresh = token()
    accessTokens[access] = login
    refreshTokens[refresh] = login to access
    val upgrade = store.get("$login:/v3/account")?.asJsonObject?.get("require_upgrade")?.asBoolean ?: false
    return obj("access_token" to access, "refresh_token" to refresh, "token_type" to "Bearer", "expires_in" to 7200,
      "require_upgrade" to upgrade)
  }

  private fun refresh(c: Call): MockResponse {
    if (c.param("grant_type") != "refresh_token") return json(400, obj("error" to "unsupported_grant_type"))
    val (login, access) = refreshTokens.remove(c.param("refresh_token").orEmpty())
      ?: return json(400, obj("error" to "invalid_grant", "error_description" to "refresh token invalid"))
    accessTokens.remove(access)
    return json(200, issue(login))
  }

  private fun revoke(token: String): MockResponse {
    accessTokens.remove(token)
    refreshTokens.values.removeIf { it.second == token }
    return json(200, JsonObject())
  }

  private fun changePassword(c: Call, user: String): MockResponse {
    val cred = credentials(user)!!
    val password = c.param("password").orEmpty()
    val error = when {
      cred["password"].asString != c.param("current_password") -> "current_password" to "当前密码不正确"
      password.isEmpty() || password != c.param("password_confirmation") -> "password_confirmation" to "两次输入的密码不一致"
      else -> null
    }
    if (error != null) return json(422, obj("errors" to obj(error.first to JsonArray().also { it.add(error.second) })))
    store.write("PATCH", "logins/${idOf(cred)}", listOf("password" to password))
    return json(200, store.get("$user:/v3/account")!!)
  }

  /** small_coin: device register (Basic), device update and upgrade check (`Authorization: <device token>`). */
  private fun smallCoin(c: Call): MockResponse {
    val devices = "/api/v1/devices"
    if (c.path == "$devices/register" && c.method == "POST") {
      val ok = smallCoinClient?.let { c.auth == Credentials.basic(it.first, it.second) } ?: c.auth.startsWith("Basic ")
      if (!ok) return invalidClient()
      val id = store.find(devices, "uid", c.param("uid").orEmpty())?.get("id")?.asString
        ?: idOf(store.write("POST", devices, listOf("token" to token()))!!.second)
      return json(200, store.write("PATCH", "$devices/$id", c.query)!!.second)
    }
    val device = store.find(devices, "token", c.auth) ?: return json(401, obj("error" to "invalid_token"))
    return when {
      c.path == "$devices/my" && c.method == "PATCH" -> json(200, store.write("PATCH", "$devices/${idOf(device)}", c.query)!!.second)
      c.path == "/api/v1/upgrade_info/check" && c.method == "POST" -> {
        // releases newer than the device's app_revision; none in the seed data, a test may add one
        val info = store.get("/api/v1/upgrade_info")!!.asJsonObject
        val mine = device["app_revision"]?.asString?.toLongOrNull() ?: 0
        val newer = info["new_releases"].asJsonArray.filter { (it.asJsonObject["revision"].asString.toLongOrNull() ?: 0) > mine }
        info.add("new_releases", JsonArray().also { a -> newer.forEach(a::add) })
        json(200, info)
      }
      else -> notFound()
    }
  }

  /** The upload token + host the client's file uploads use (Qiniu's token form: `<key>:<sign>:<policy>`). */
  private fun uploadStorage(c: Call, user: String): JsonObject {
    val policy = obj("scope" to "standin", "deadline" to System.currentTimeMillis() / 1000 + 3600).toString()
    val token = "standin:${token()}:" + Base64.getUrlEncoder().encodeToString(policy.toByteArray())
    uploadTokens.add(token)
    return obj("host" to "http://${c.req.getHeader("Host")}", "upload_dir" to "uploads/$user", "token" to token)
  }

  /** The upload itself: a multipart form (token, key, file) POSTed to `<host>/`, answered with {"key", "hash"}. */
  private fun upload(c: Call): MockResponse {
    val boundary = c.req.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
    if (boundary.isNullOrEmpty()) return json(400, obj("error" to "multipart form expected"))
    val fields = HashMap<String, ByteArray>()
    MultipartReader(Buffer().write(c.bodyBytes), boundary).use { reader ->
      while (true) {
        val part = reader.nextPart() ?: break
        val name = part.headers["Content-Disposition"].orEmpty().substringAfter("name=\"", "").substringBefore('"')
        fields[name] = part.body.readByteArray()
      }
    }
    if (fields["token"]?.let { String(it) } !in uploadTokens) return json(401, obj("error" to "bad token"))
    val bytes = fields["file"] ?: return json(400, obj("error" to "file is empty"))
    val key = fields["key"]?.let { String(it) } ?: token()
    files[key] = bytes
    val hash = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
    return json(200, obj("key" to key, "hash" to hash)).addHeader("X-Reqid", token())
  }

  fun json(code: Int, body: JsonElement) = MockResponse().setResponseCode(code)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

  fun notFound() = json(404, obj("error" to "not_found"))
  private fun invalidClient() = json(401, obj("error" to "invalid_client"))
  private fun token() = UUID.randomUUID().toString().replace("-", "")

  companion object {
    /** Paths the client calls with Basic client credentials (CaptchaApiRequest); a Bearer token is accepted too. */
    private val basicPaths = listOf("/v3/commons/pages/", "/v3/sms_confirmations", "/v3/forget_passwords/")
    private val httpDate = ThreadLocal.withInitial {
      SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
    }

    fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
      pairs.forEach { (k, v) ->
        when (v) {
          null -> add(k, JsonNull.INSTANCE)
          is JsonElement -> add(k, v)
          is Number -> addProperty(k, v)
          is Boolean -> addProperty(k, v)
          else -> addProperty(k, v.toString())
        }
      }
    }

    /** A server with the client credentials of the app's settings file (keys CLIENT_ID, CLIENT_SECRET, SMALL_COIN_*). */
    fun fromSettings(settings: File = File("src/main/assets/settings.properties"), dataDir: File = File("stubs/server/data")): StandInServer {
      val p = Properties().apply { settings.inputStream().use { load(it) } }
      val smallCoin = p.getProperty("SMALL_COIN_CLIENT_ID")?.let { it to p.getProperty("SMALL_COIN_CLIENT_SECRET").orEmpty() }
      return StandInServer(p.getProperty("CLIENT_ID"), p.getProperty("CLIENT_SECRET"), dataDir, smallCoin)
    }
  }
}
