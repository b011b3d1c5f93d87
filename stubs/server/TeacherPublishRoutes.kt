// Stand-in server routes of the teacher publish jobs (see StandInServer.JobRoutes).
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import standin.server.StandInServer.Companion.obj

/**
 * Lists the app searches (textbooks, coursewares, homeworks): the store's list under the path plus tpub.json's under
 * `tpub:<path>`, narrowed by each query param whose name is a field of the rows (`lookup_by[]=unit`, `textbook_id=1`);
 * `filter=my` keeps the signed-in teacher's own. Publishing (batch_workathons) adds a workathon per class to the
 * homework tab's list (`/v3/teachers/workathon_infos`, which TeacherHomeworkRoutes serves) and its homeworks to the
 * class's `/v3/teachers/homeworks` (with `clazz_id`).
 */
object TeacherPublishRoutes : StandInServer.JobRoutes {
  private const val COURSEWARES = "/v3/teachers/coursewares"
  private const val WORKATHONS = "/v3/teachers/workathon_infos"
  private const val HOMEWORKS = "/v3/teachers/homeworks"
  private val stages = mapOf("home" to "课后", "prepare" to "预习", "classroom" to "随堂考", "exam" to "正式考试")
  private val searched = listOf("/v3/teachers/textbooks", "/v3/teachers/coursewares", "/v3/teachers/homeworks")

  override fun route(server: StandInServer, c: StandInServer.Call, user: String?): okhttp3.mockwebserver.MockResponse? = when {
    c.method == "GET" && c.path in searched -> server.page(c, search(server, c, user).toList()) // a page: before_row_id, offset, limit
    c.method == "POST" && c.path == "/v3/teachers/batch_workathons" -> server.json(201, publish(server, c, user))
    c.method == "POST" && c.path == "/v3/teachers/storehouse/test_papers" -> server.json(201, createPaper(server, c, user))
    c.path.startsWith("/v3/teachers/storehouse/test_papers/") -> changePaper(server, c)
    c.method == "GET" && listOf("repeat_texts", "references").any { c.path.startsWith("/v3/teachers/$it/") } -> withMedia(server, c)
    else -> null
  }

  /** A speakable text of the seed; its audio, named under the media host, is served from this server as a WAV tone. */
  private fun withMedia(server: StandInServer, c: StandInServer.Call): okhttp3.mockwebserver.MockResponse {
    val text = server.store.get(c.path)?.toString() ?: return server.notFound()
    Regex("http://media\\.standin/([\\w.-]+\\.wav)").findAll(text).forEach { server.putFile("media/${it.groupValues[1]}", StudentHomeworkRoutes.wav(2.0)) }
    return server.json(200, com.google.gson.JsonParser.parseString(text.replace("http://media.standin/", "http://${c.req.getHeader("Host")}/media/")))
  }

  private fun ids(c: StandInServer.Call, name: String) = c.query.filter { it.first == name }.map { it.second }

  /**
   * A test paper of the cart's questions, the teacher's own, under a new id: it shows on the cart's "我的课件" tab; its
   * preview (the paper info and interpretation under its token) holds the questions' boxes.
   */
  private fun createPaper(server: StandInServer, c: StandInServer.Call, user: String?): JsonObject {
    val account = server.store.get("$user:/v3/account")!!.asJsonObject
    val questions = ids(c, "test_paper[question_ids][]")
    val list = server.store.get("tpub:$COURSEWARES") as JsonArray
    val id = rows(server, COURSEWARES).maxOf { it["id"].asLong } + 1
    val paper = obj("type" to "TestPaper", "id" to id, "name" to c.param("test_paper[name]"), "token" to "tp-cart-$id",
      "questions_count" to questions.size, "total_score" to questions.size * 5, "grouping" to "七年级上", "creator_id" to account["id"],
      "creator_name" to account["name"], "shared" to (c.param("test_paper[shared]") in listOf("true", "1")), "suggested_schoolbook_id" to c.param("schoolbook_id"),
      "question_ids" to JsonArray().also { a -> questions.forEach(a::add) }, "created_at" to "2024-09-20T10:00:00+08:00", "state" to "online")
    list.add(paper)
    server.store.put("tpub:$COURSEWARES", list.toString())
    val boxes = questions.mapNotNull { q -> TeacherCartRoutes.boxes(server).firstOrNull { it["id"].asString == q } }
    val entries = boxes.mapIndexed { i, box -> obj("id" to i + 1, "type" to "question", "question_id" to box["id"], "question_no" to "${i + 1}", "question_score" to "5") }
    server.store.put("/v3/teachers/test_paper_infos/tp-cart-$id", obj("id" to id, "test_paper" to paper.deepCopy().apply { add("partitions", JsonArray()) },
      "test_paper_entries" to array(entries), "questions" to array(boxes.map { it["question"] }), "suites" to JsonArray()).toString())
    server.store.put("/v3/teachers/test_paper_infos/tp-cart-$id/interpretation", obj("id" to id, "suite_details" to JsonArray(),
      "question_details" to array(boxes.flatMap { it["interpretation"].asJsonObject["question_details"].asJsonArray })).toString())
    return paper
  }

  /** PATCH test_paper[shared] / DELETE of a test paper the cart made (or any other courseware of the list). */
  private fun changePaper(server: StandInServer, c: StandInServer.Call): okhttp3.mockwebserver.MockResponse? {
    val id = c.path.substringAfterLast('/')
    val key = listOf(COURSEWARES, "tpub:$COURSEWARES").firstOrNull { k -> (server.store.get(k) as? JsonArray)?.any { it.asJsonObject["id"].asString == id } == true }
      ?: return server.notFound()
    val list = server.store.get(key) as JsonArray
    val paper = list.first { it.asJsonObject["id"].asString == id }.asJsonObject
    when (c.method) {
      "DELETE" -> list.remove(paper)
      "PATCH" -> c.param("test_paper[shared]")?.let { paper.addProperty("shared", it in listOf("true", "1")) }
      else -> return null
    }
    server.store.put(key, list.toString())
    return server.json(200, paper)
  }

  private fun rows(server: StandInServer, path: String): List<JsonObject> =
    listOf(path, "tpub:$path").flatMap { (server.store.get(it) as? JsonArray)?.map { e -> e.asJsonObject } ?: emptyList() }

  private fun search(server: StandInServer, c: StandInServer.Call, user: String?): JsonArray {
    var list = rows(server, c.path)
    val me = user?.let { server.store.get("$it:/v3/account")?.asJsonObject?.get("id")?.asString }
    if (c.param("filter") == "my") list = list.filter { it["creator_id"]?.asString == me }
    c.query.groupBy({ it.first.removeSuffix("[]") }, { it.second }).forEach { (name, values) ->
      list = list.filter { row ->
        when (val field = row[name]) {
          is JsonArray -> field.any { it.asString in values } // tag_list[]: any of the tags
          null, is JsonObject -> true
          else -> !field.isJsonPrimitive || field.asString in values
        }
      }
    }
    return JsonArray().also { a -> list.forEach(a::add) }
  }

  /**
   * One workathon per class (clazz_ids[]), counting all its students, and one per class of the picked students
   * (studentship_ids[]), counting those; a courseware of the catalogue or of a homework assigned before (assign again).
   */
  private fun publish(server: StandInServer, c: StandInServer.Call, user: String?): JsonArray {
    val body = JsonObject().also { o -> c.form.forEach { (k, v) -> JsonStore.putParam(o, k, v) } }
    val account = server.store.get("$user:/v3/account")!!.asJsonObject
    val infos = rows(server, "/v3/teachers/my/teachership_infos")
    val whole = body.getAsJsonArray("clazz_ids")?.map { it.asString } ?: emptyList()
    val picked = body.getAsJsonArray("studentship_ids")?.map { it.asString } ?: emptyList()
    val coursewares = rows(server, COURSEWARES) + rows(server, WORKATHONS).flatMap { it["workathon"].asJsonObject["homeworks"].asJsonArray }.map { it.asJsonObject }
      .map { obj("id" to it["courseware_id"], "name" to it["courseware_name"], "type" to it["courseware_type"], "token" to it["courseware_token"], "textbook_name" to it["textbook_name"]) }
    val list = server.store.get(WORKATHONS) as? JsonArray ?: JsonArray()
    val created = JsonArray()
    infos.forEach { info ->
      val clazz = info["clazz"].asJsonObject
      val roster = rows(server, "/v3/teachers/clazzes/${clazz["id"].asString}/studentships").map { it["id"].asString }
      val count = when {
        clazz["id"].asString in whole -> roster.size.takeIf { it > 0 } ?: clazz["studentships_count"].asInt
        else -> roster.count { it in picked }.takeIf { it > 0 } ?: return@forEach
      }
      val id = 9000 + list.size()
      val homeworks = JsonArray()
      body.getAsJsonObject("homeworks_attributes").entrySet().forEach { (_, attrs) ->
        val cw = coursewares.first { it["id"].asString == attrs.asJsonObject["courseware_id"].asString }
        homeworks.add(obj("id" to id * 10 + homeworks.size(), "workathon_id" to id, "courseware_id" to cw["id"],
          "courseware_name" to cw["name"], "courseware_type" to cw["type"], "courseware_token" to cw["token"],
          "courseware_standard" to "percent", "textbook_name" to cw["textbook_name"], "ownership" to "clazz",
          "test_paper_partition_id" to attrs.asJsonObject["partition_id"], "exam_time" to attrs.asJsonObject["exam_time"],
          "homework_papers_count" to count,
          "schoolbook" to server.store.get("/v3/teachers/teacherships/${info["teachership"].asJsonObject["id"].asString}/schoolbook")))
      }
      val workathon = obj("id" to id, "assigner_name" to account["nickname"], "stage" to body["stage"], "stage_text" to stages[body["stage"].asString],
        "published" to true, "published_at" to iso(body["published_at"]), "deadline_at" to iso(body["deadline_at"]),
        "remark" to body["remark"], "subject_id" to info["teachership"].asJsonObject["subject_id"],
        "subject_name" to info["teachership"].asJsonObject["subject_name"], "clazz" to info["clazz"], "homeworks" to homeworks)
      val stats = JsonArray().also { a -> homeworks.forEach { h -> a.add(obj("id" to h.asJsonObject["id"], "homework_id" to h.asJsonObject["id"],
        "finished_homework_papers_count" to 0, "checked_homework_papers_count" to 0, "confirmed_homework_papers_count" to 0)) } }
      list.add(obj("id" to id, "row_id" to id.toString(), "homework_stats" to stats, "workathon" to workathon))
      created.add(workathon)
    }
    server.store.put(WORKATHONS, list.toString())
    val assigned = rows(server, HOMEWORKS).toMutableList() // the class's homeworks: its coursewares show as assigned
    created.forEach { w -> w.asJsonObject["homeworks"].asJsonArray.forEach { h -> assigned.add(h.deepCopy().asJsonObject.apply { add("clazz_id", w.asJsonObject["clazz"].asJsonObject["id"]) }) } }
    server.store.put(HOMEWORKS, JsonArray().also { a -> assigned.forEach(a::add) }.toString())
    return created
  }

  private fun array(items: List<JsonElement>) = JsonArray().also { a -> items.forEach(a::add) }

  /** "2024-09-10 18:00" (the form's time, China time) → ISO 8601. */
  private fun iso(value: JsonElement?) = value?.asString?.replace(' ', 'T') + ":00+08:00"
}
