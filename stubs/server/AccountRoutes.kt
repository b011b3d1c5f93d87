// Stand-in server routes of the account jobs (see StandInServer.JobRoutes): the text-message code checks of the
// forgotten password and the phone change, the password reset, the profile's city/grade, the deactivation form.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import java.util.UUID

object AccountRoutes : StandInServer.JobRoutes {
  private val resetPerform = Regex("/v3/reset_passwords/([^/]+)/perform")

  override fun route(server: StandInServer, c: StandInServer.Call, user: String?): MockResponse? {
    val p = c.path
    return when {
      p == "/v3/forget_passwords/confirm" && c.method == "POST" -> confirmReset(server, c)
      resetPerform.matches(p) && c.method == "PATCH" -> performReset(server, c, resetPerform.find(p)!!.groupValues[1])
      user == null -> null
      p == "/v3/account/profile" && c.method == "PATCH" && (c.param("primary_city_id") ?: c.param("primary_grade_code")) != null ->
        updateProfile(server, c, user) // other profile fields (an uploaded avatar) go to the generic store
      p == "/v3/account/phone" && c.method == "PATCH" -> changePhone(server, c, user, c.param("unconfirmed_phone").orEmpty())
      p == "/v3/account/student_deactive_forms" && c.method == "POST" -> deactivate(server, c, user)
      else -> null
    }
  }

  private fun invalid(server: StandInServer, field: String, message: String) =
    server.json(422, StandInServer.obj("errors" to StandInServer.obj(field to JsonArray().also { it.add(message) })))

  /** Whether [answer] is the last code of [type] sent to [phone]; a right code is used up. */
  private fun takeCode(server: StandInServer, phone: String, type: String, answer: String): Boolean {
    val sent = server.store.get("sms:$phone")?.asJsonObject ?: return false
    if (answer.isEmpty() || sent["code"]?.asString != answer || sent["type"]?.takeIf { it.isJsonPrimitive }?.asString != type) return false
    server.store.write("DELETE", "sms:$phone", emptyList())
    return true
  }

  /** The code sent to the phone is checked; the answer is a reset token good for one password reset. */
  private fun confirmReset(server: StandInServer, c: StandInServer.Call): MockResponse {
    val phone = c.param("unconfirmed_phone").orEmpty()
    val login = server.store.find("logins", "phone", phone) ?: return invalid(server, "unconfirmed_phone", "该手机号未绑定账号")
    if (!takeCode(server, phone, "reset_password", c.param("sms_confirmation_answer").orEmpty())) {
      return invalid(server, "sms_confirmation_answer", "验证码错误")
    }
    val token = UUID.randomUUID().toString().replace("-", "")
    server.store.put("reset:$token", StandInServer.obj("login" to login["login"].asString).toString())
    return server.json(200, StandInServer.obj("id" to login["id"].asString, "reset_password_token" to token))
  }

  private fun performReset(server: StandInServer, c: StandInServer.Call, token: String): MockResponse {
    val login = server.store.get("reset:$token")?.asJsonObject?.get("login")?.asString ?: return server.notFound()
    val password = c.param("password").orEmpty()
    if (password.isEmpty()) return invalid(server, "password", "不能为空")
    if (password != c.param("password_confirmation")) return invalid(server, "password_confirmation", "两次输入的密码不一致")
    val cred = server.store.find("logins", "login", login)!!
    server.store.write("PATCH", "logins/${cred["id"].asString}", listOf("password" to password))
    server.store.write("DELETE", "reset:$token", emptyList())
    return server.json(200, JsonObject())
  }

  /** Form fields merge into the account; a city id and a grade code become the city and grade they name. */
  private fun updateProfile(server: StandInServer, c: StandInServer.Call, user: String): MockResponse {
    val key = "$user:/v3/account"
    val params = c.form.filter { it.first != "primary_city_id" && it.first != "primary_grade_code" }
    val account = server.store.write("PATCH", key, params)!!.second.asJsonObject
    c.param("primary_city_id")?.let { id ->
      val provinces = server.store.get("/v3/commons/provinces")!!.asJsonArray
      val city = provinces.firstNotNullOfOrNull { server.store.find("/v3/commons/provinces/${it.asJsonObject["id"].asString}/cities", "id", id) }
        ?: return invalid(server, "primary_city_id", "城市不存在")
      account.add("primary_city", city)
    }
    c.param("primary_grade_code")?.let { code ->
      account.add("primary_grade", StandInServer.obj("code" to code, "name" to (GRADES[code] ?: return invalid(server, "primary_grade_code", "年级不存在"))))
    }
    account.addProperty("is_student_info_required", account["primary_city"]?.isJsonObject != true || account["primary_grade"]?.isJsonObject != true)
    server.store.put(key, account.toString())
    return server.json(200, account)
  }

  /** Binds [phone] to the account with the code sent to it. */
  private fun changePhone(server: StandInServer, c: StandInServer.Call, user: String, phone: String): MockResponse {
    if (server.store.find("logins", "phone", phone) != null) return invalid(server, "unconfirmed_phone", "该手机号已被使用")
    if (!takeCode(server, phone, "bind_phone", c.param("sms_confirmation_answer").orEmpty())) {
      return invalid(server, "sms_confirmation_answer", "验证码错误")
    }
    val cred = server.store.find("logins", "login", user)!!
    server.store.write("PATCH", "logins/${cred["id"].asString}", listOf("phone" to phone))
    return server.json(200, server.store.write("PATCH", "$user:/v3/account", listOf("phone" to phone))!!.second)
  }

  /** The deactivation request needs the account's password. */
  private fun deactivate(server: StandInServer, c: StandInServer.Call, user: String): MockResponse {
    if (server.store.find("logins", "login", user)!!["password"].asString != c.param("password")) return invalid(server, "password", "密码错误")
    val forms = "$user:/v3/account/student_deactive_forms"
    if (server.store.get(forms) == null) server.store.put(forms, "[]")
    val (code, form) = server.store.write("POST", forms, c.form)!!
    return server.json(code, form)
  }

  private val GRADES = mapOf("grade01" to "一年级", "grade02" to "二年级", "grade03" to "三年级", "grade04" to "四年级",
    "grade05" to "五年级", "grade06" to "六年级", "grade07" to "七年级", "grade08" to "八年级", "grade09" to "九年级",
    "grade10" to "高一", "grade11" to "高二", "grade12" to "高三")
}
