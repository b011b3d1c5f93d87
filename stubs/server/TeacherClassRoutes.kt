// Stand-in server routes of the teacher class jobs (see StandInServer.JobRoutes).
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import java.time.OffsetDateTime

object TeacherClassRoutes : StandInServer.JobRoutes {
  private val clazzPath = Regex("/v3/teachers/clazzes/(\\d+)/(students|groups|notices)(?:/(\\d+))?(/reset_password)?")
  private val statRecords = Regex("/v3/teachers/\\d+/question_stat_records")
  private val markRead = Regex("/v3/account/notices/(\\d+)/mark_as_read")

  override fun route(server: StandInServer, c: StandInServer.Call, user: String?): MockResponse? {
    if (c.method == "GET" && statRecords.matches(c.path)) return statRecords(server, c)
    if (c.method == "PATCH" && user != null) markRead.matchEntire(c.path)?.let { return markRead(server, user, it.groupValues[1]) }
    val m = clazzPath.matchEntire(c.path) ?: return null
    val (clazz, kind, id, action) = m.destructured
    val base = "/v3/teachers/clazzes/$clazz"
    return when {
      kind == "students" && c.method == "PATCH" && id.isNotEmpty() -> student(server, c, base, id, action.isNotEmpty())
      kind == "notices" && c.method == "GET" && id.isEmpty() -> notices(server, c, "$base/notices")
      kind == "notices" && c.method == "POST" && id.isEmpty() -> {
        val name = user?.let { server.store.get("$it:/v3/account")?.asJsonObject?.get("name")?.asString }.orEmpty()
        val extra = listOf("publisher_name" to name, "published_at" to now(), "category" to "clazz", "category_text" to "班级通知")
        server.store.write("POST", "$base/notices", c.form + extra)!!.let { (code, v) -> server.json(code, v) }
      }
      kind == "groups" && (c.method == "POST" && id.isEmpty() || c.method == "PATCH" && id.isNotEmpty()) -> group(server, c, base, id, user)
      else -> null
    }
  }

  /** One page of a class's wrong-question records of one schoolbook, in the order `sort` names (highest wrong rate or latest first). */
  private fun statRecords(server: StandInServer, c: StandInServer.Call): MockResponse {
    var rows = server.store.get(c.path)?.asJsonArray?.map { it.asJsonObject } ?: return server.notFound()
    c.param("schoolbook_id")?.let { id -> rows = rows.filter { it["schoolbook_id"].asString == id } }
    when (c.param("sort")) {
      "clazz_wrong_percent" -> rows = rows.sortedByDescending { it["clazz_wrong_percent"].asBigDecimal }
      "updated_at" -> rows = rows.sortedByDescending { it["updated_at"].asString }
    }
    return server.page(c, rows)
  }

  /** The teacher's read mark (`<login>:notice_reads`, as a student's) on the notice of one of her classes that the path names. */
  private fun markRead(server: StandInServer, user: String, id: String): MockResponse {
    val clazzes = server.store.get("/v3/teachers/my/teachership_infos")!!.asJsonArray.map { it.asJsonObject["clazz"].asJsonObject["id"].asString }
    if (clazzes.none { server.store.get("/v3/teachers/clazzes/$it/notices/$id") != null }) return server.notFound()
    val read = (server.store.get("$user:notice_reads")?.asJsonArray?.map { it.asString } ?: emptyList()) + id
    server.store.put("$user:notice_reads", JsonArray().also { a -> read.distinct().forEach(a::add) }.toString())
    return server.json(200, JsonObject())
  }

  /** `filter=available`: the notices not yet expired. */
  private fun notices(server: StandInServer, c: StandInServer.Call, key: String): MockResponse {
    val all = server.store.get(key)?.asJsonArray ?: return server.notFound()
    val shown = if (c.param("filter") != "available") all.toList() else all.filter { OffsetDateTime.parse(it.asJsonObject["expired_at"].asString).isAfter(OffsetDateTime.now()) }
    return server.json(200, JsonArray().also { a -> shown.forEach(a::add) })
  }

  /**
   * A student of the class is stored inside its studentship: a new name goes there; a password reset gives the student
   * (and the login of that account, if any) a new password, sent back once with the student.
   */
  private fun student(server: StandInServer, c: StandInServer.Call, base: String, id: String, reset: Boolean): MockResponse {
    val ship = server.store.get("$base/studentships")?.asJsonArray?.map { it.asJsonObject }
      ?.firstOrNull { it["student"].asJsonObject["id"].asString == id } ?: return server.notFound()
    val shipKey = "$base/studentships/${ship["id"].asString}"
    if (!reset) return server.json(200, server.store.write("PATCH", shipKey, c.form.map { "student[${it.first}]" to it.second })!!
      .second.asJsonObject["student"])
    val password = "%06d".format((0 until 1_000_000).random())
    server.store.get("logins")!!.asJsonArray.map { it.asJsonObject }
      .firstOrNull { server.store.get("${it["login"].asString}:/v3/account")?.asJsonObject?.get("id")?.asString == id }
      ?.let { server.store.write("PATCH", "logins/${it["id"].asString}", listOf("password" to password)) }
    return server.json(200, ship["student"].asJsonObject.also { it.addProperty("password", password) })
  }

  /** A new or changed group: its name and its members, the class's studentships that `studentship_ids[]` name. */
  private fun group(server: StandInServer, c: StandInServer.Call, base: String, id: String, user: String?): MockResponse {
    val params = c.form + c.query
    val ids = params.filter { it.first == "studentship_ids[]" }.map { it.second }
    val ships = server.store.get("$base/studentships")!!.asJsonArray.filter { it.asJsonObject["id"].asString in ids }
    val groups = server.store.get("$base/groups")!!.asJsonArray
    val group = if (id.isEmpty()) JsonObject().also {
      it.addProperty("id", (groups.maxOfOrNull { g -> g.asJsonObject["id"].asLong } ?: 0) + 1)
      it.addProperty("teacher_id", user?.let { u -> server.store.get("$u:/v3/account")?.asJsonObject?.get("id")?.asLong } ?: 0)
      groups.add(it)
    } else groups.map { it.asJsonObject }.firstOrNull { it["id"].asString == id } ?: return server.notFound()
    params.firstOrNull { it.first == "name" }?.let { group.addProperty("name", it.second) }
    group.add("studentships", JsonArray().also { a -> ships.forEach(a::add) })
    server.store.put("$base/groups", groups.toString())
    return server.json(if (id.isEmpty()) 201 else 200, group)
  }

  private fun now() = OffsetDateTime.now().withNano(0).toString()
}
