// Stand-in server routes of the student study jobs (see StandInServer.JobRoutes): a class's notices as its
// students see them (one list with the teacher's, /v3/teachers/clazzes/<id>/notices) with each student's read marks and
// unread count; the student's errorbag (wrong-question records, their stats by unit, courseware and category, removal,
// redo/strengthen quizzes made from them and scored on submit); the self-study repeat-after texts (their audio served
// here) and the student's records of them, scored from the evaluator's entries; and the student's orders less the
// statuses left out.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import java.time.OffsetDateTime

object StudentStudyRoutes : StandInServer.JobRoutes {
  private val clazzPart = Regex("/v3/students/clazzes/(\\d+)/(notices|teacherships)")
  private val quizSubmit = Regex("/v3/students/quizzes/(\\d+)/submit")
  private val quizMake = Regex("/v3/students/errorbag/(\\d+)/(redo|strengthen)_quizzes")
  private val speakable = Regex("/v3/students/speakable_texts/(\\d+)/(records|records/submitted|records/\\d+|speakable_record_heads)")
  private val noticePath = Regex("/v3/account/notices/(\\d+)(/mark_as_read)?")

  override fun route(server: StandInServer, c: StandInServer.Call, user: String?): MockResponse? {
    user ?: return null
    val p = c.path
    val get = c.method == "GET"
    return when {
      p == "/v3/account" && get -> account(server, user)
      p == "/v3/account/notice_head_infos" && get -> clazzOf(server, user)?.let { noticeHeads(server, c, user, it) }
      clazzPart.matches(p) && get -> clazzPart.find(p)!!.groupValues.let { (_, id, part) ->
        val list = server.store.get("/v3/teachers/clazzes/$id/$part")?.asJsonArray ?: return server.notFound()
        server.json(200, if (part == "notices" && c.param("filter") == "available") list.keep { available(it) } else list)
      }
      noticePath.matches(p) -> noticePath.find(p)!!.groupValues.let { (_, id, mark) ->
        val clazz = clazzOf(server, user) ?: return null
        val notice = notices(server, clazz).firstOrNull { it["id"].asString == id } ?: return server.notFound()
        when {
          mark.isEmpty() && get -> server.json(200, notice)
          mark.isNotEmpty() && c.method == "PATCH" -> { markRead(server, user, id); server.json(200, JsonObject()) }
          else -> null
        }
      }
      p == "/v3/students/orders" && get -> orders(server, c)
      p.startsWith("/v3/students/repeat_texts/") && get -> repeatText(server, c)
      speakable.matches(p) -> speakable.find(p)!!.groupValues.let { (_, text, rest) -> speakableRecords(server, c, user, text, rest) }
      p.startsWith("/v3/students/errorbag/") || quizSubmit.matches(p) -> errorbag(server, c)
      else -> null
    }
  }

  /** The student's account, its unread count taken from the class notices it has not read. */
  private fun account(server: StandInServer, user: String): MockResponse? {
    val account = server.store.get("$user:/v3/account")?.asJsonObject ?: return null
    val extra = account["student_extra"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
    val clazz = clazzOf(server, user) ?: return null
    val read = reads(server, user)
    extra.addProperty("unreaded_notices_count", notices(server, clazz).count { available(it) && it["id"].asString !in read })
    return server.json(200, account)
  }

  private fun clazzOf(server: StandInServer, user: String): String? = server.store.get("$user:/v3/account")?.asJsonObject
    ?.get("student_extra")?.takeIf { it.isJsonObject }?.asJsonObject?.get("primary_clazz")?.takeIf { it.isJsonObject }?.asJsonObject?.get("id")?.asString

  private fun notices(server: StandInServer, clazz: String): List<JsonObject> =
    server.store.get("/v3/teachers/clazzes/$clazz/notices")?.asJsonArray?.map { it.asJsonObject } ?: emptyList()

  private fun available(notice: JsonElement) =
    notice.asJsonObject["expired_at"]?.takeIf { it.isJsonPrimitive }?.let { OffsetDateTime.parse(it.asString).isAfter(OffsetDateTime.now()) } ?: true

  private fun reads(server: StandInServer, user: String): Set<String> =
    server.store.get("$user:notice_reads")?.asJsonArray?.map { it.asString }?.toSet() ?: emptySet()

  private fun markRead(server: StandInServer, user: String, id: String) {
    val read = JsonArray().also { a -> (reads(server, user) + id).forEach { a.add(it) } }
    server.store.put("$user:notice_reads", read.toString())
  }

  private val yes = setOf("1", "true")

  /** The notice heads the query asks for: `unreaded`, `modal`, `filter=available`, `limit`. */
  private fun noticeHeads(server: StandInServer, c: StandInServer.Call, user: String, clazz: String): MockResponse {
    val read = reads(server, user)
    val heads = notices(server, clazz).asSequence()
      .filter { c.param("filter") != "available" || available(it) }
      .filter { c.param("modal") !in yes || it["modal"]?.asBoolean == true }
      .filter { c.param("unreaded") !in yes || it["id"].asString !in read }
      .take(c.param("limit")?.toIntOrNull() ?: Int.MAX_VALUE)
      .map { StandInServer.obj("id" to it["id"].asLong, "readed" to (it["id"].asString in read), "notice_head" to it) }
    return server.json(200, heads.toList().let { l -> JsonArray().also { a -> l.forEach(a::add) } })
  }

  /** The student's orders but those of a status named in `without_status[]`. */
  private fun orders(server: StandInServer, c: StandInServer.Call): MockResponse {
    val without = c.query.filter { it.first == "without_status[]" }.map { it.second }
    val orders = server.store.get("/v3/students/orders")?.asJsonArray ?: JsonArray()
    return server.json(200, orders.keep { it.asJsonObject["state"]?.asString !in without })
  }

  private fun JsonArray.keep(test: (JsonElement) -> Boolean) = JsonArray().also { a -> forEach { if (test(it)) a.add(it) } }

  // region errorbag

  private const val records = "sst:errorbag_records"
  private const val quizzes = "sst:quizzes"

  private fun errorbag(server: StandInServer, c: StandInServer.Call): MockResponse? {
    val p = c.path
    val stat = p.removePrefix("/v3/students/errorbag/records/stat_by_").takeIf { it != p && c.method == "GET" }
    val chosen = { records(server).filter { r -> c.param("subject_id").let { it == null || it == r["subject_id"].asString } && picked(c, r) } }
    return when {
      stat == "unit_modules" -> server.json(200, unitStats(server, chosen()))
      stat == "textbooks" -> server.json(200, textbookStats(server, chosen()))
      stat == "question_categories" -> server.json(200, StandInServer.obj("question_categories" to categoryStats(chosen())))
      p == "/v3/students/errorbag/records" && c.method == "GET" -> {
        val offset = c.param("offset")?.toIntOrNull() ?: 0
        server.json(200, chosen().drop(offset).take(c.param("limit")?.toIntOrNull() ?: 50).toJsonArray())
      }
      p == "/v3/students/errorbag/records" && c.method == "DELETE" -> {
        val ids = c.param("question_ids").orEmpty().split(',').filter { it.isNotBlank() }.toSet()
        if (ids.isEmpty()) return server.json(422, StandInServer.obj("error" to "question_ids is empty"))
        server.store.put(records, records(server).filter { it["question"].asJsonObject["id"].asString !in ids }.toJsonArray().toString())
        server.json(200, JsonObject())
      }
      quizMake.matches(p) && c.method == "POST" -> quizMake.find(p)!!.groupValues.let { (_, subject, kind) -> makeQuiz(server, c, subject, kind) }
      quizSubmit.matches(p) && c.method == "POST" -> submitQuiz(server, c, quizSubmit.find(p)!!.groupValues[1])
      else -> null
    }
  }

  private fun records(server: StandInServer) = server.store.get(records)!!.asJsonArray.map { it.asJsonObject }

  private fun values(c: StandInServer.Call, name: String) =
    (c.query + c.form).filter { it.first == name || it.first == "$name[]" }.flatMap { it.second.split(',') }.filter { it.isNotBlank() }.toSet()

  private fun categoryOf(record: JsonObject) = record["question"].asJsonObject["category"].asJsonObject

  /** Whether the record is of the semester (empty: all) and of the units, coursewares and categories asked for (none: all). */
  private fun picked(c: StandInServer.Call, record: JsonObject): Boolean {
    val semester = c.param("semester_id").orEmpty()
    fun wanted(name: String, value: String) = values(c, name).let { it.isEmpty() || value in it }
    return (semester.isEmpty() || semester == record["semester_id"].asString) && wanted("unit_ids", record["unit_id"].asString) &&
      wanted("courseware_ids", record["courseware_id"].asString) && wanted("question_category_ids", categoryOf(record)["id"].asString)
  }

  private fun schoolbook(server: StandInServer) = server.store.get("sst:errorbag_schoolbook")!!.asJsonObject

  private fun unitStats(server: StandInServer, chosen: List<JsonObject>): JsonArray {
    if (chosen.isEmpty()) return JsonArray()
    val book = schoolbook(server)
    val modules = book["unit_modules"].asJsonArray.map { it.asJsonObject }
    val summary = chosen.groupBy { it["unit_id"].asLong }.map { (unit, rs) ->
      val module = modules.first { m -> m["units"].asJsonArray.any { it.asJsonObject["id"].asLong == unit } }
      StandInServer.obj("unit_id" to unit, "unit_module_id" to module["id"].asLong, "count" to rs.size)
    }
    return listOf(StandInServer.obj("id" to 1, "schoolbook" to book["schoolbook"], "unit_modules" to book["unit_modules"], "summary" to summary.toJsonArray())).toJsonArray()
  }

  private fun textbookStats(server: StandInServer, chosen: List<JsonObject>): JsonArray {
    if (chosen.isEmpty()) return JsonArray()
    val book = schoolbook(server)
    val coursewares = book["coursewares"].asJsonArray.map { it.asJsonObject }.associateBy { it["id"].asLong }
    val summary = chosen.groupBy { it["courseware_id"].asLong }.map { (id, rs) ->
      val cw = coursewares.getValue(id)
      StandInServer.obj("textbook_id" to cw["textbook_id"].asLong, "courseware_id" to id, "courseware_name" to cw["name"].asString, "count" to rs.size)
    }
    return listOf(StandInServer.obj("id" to 1, "schoolbook" to book["schoolbook"], "textbooks" to book["textbooks"], "summary" to summary.toJsonArray())).toJsonArray()
  }

  private fun categoryStats(chosen: List<JsonObject>) = chosen.groupBy { categoryOf(it)["id"].asLong }.map { (_, rs) ->
    categoryOf(rs.first()).deepCopy().apply { addProperty("errorbag_questions_count", rs.size) }
  }.toJsonArray()

  /**
   * A quiz from the chosen records: redo = their questions; strengthen = those and the similar questions of their
   * categories. Kept with the right answers (`sst:quizzes`) for scoring on submit; an empty choice is refused.
   */
  private fun makeQuiz(server: StandInServer, c: StandInServer.Call, subject: String, kind: String): MockResponse {
    val chosen = records(server).filter { it["subject_id"].asString == subject && picked(c, it) }
    if (chosen.isEmpty()) return server.json(422, StandInServer.obj("error" to "没有可练习的错题"))
    val categories = chosen.map { categoryOf(it)["id"].asLong }.toSet()
    val similar = if (kind == "redo") emptyList() else server.store.get("sst:errorbag_pool")!!.asJsonArray.map { it.asJsonObject }
      .filter { it["question"].asJsonObject["category"].asJsonObject["id"].asLong in categories }
    val questions = chosen.map { it["question"].asJsonObject } + similar.map { it["question"].asJsonObject }
    val details = chosen.flatMap { it["interpretation"].asJsonObject["question_details"].asJsonArray.map { d -> d.asJsonObject } } +
      similar.map { it["detail"].asJsonObject }
    val id = 90_000 + server.store.get(quizzes)!!.asJsonArray.size()
    val name = if (kind == "redo") "错题重做" else "错题强化"
    val entries = questions.mapIndexed { i, q ->
      StandInServer.obj("id" to id * 100 + i, "type" to "question", "question_id" to q["id"].asLong, "question_no" to "${i + 1}", "partition_id" to 1, "question_score" to "10")
    }
    val testPaper = StandInServer.obj("id" to id, "type" to "TestPaper", "name" to name, "token" to "quiz-$id", "code" to "Q$id",
      "questions_count" to questions.size, "total_score" to "${questions.size * 10}",
      "partitions" to listOf(StandInServer.obj("id" to 1, "name" to name, "questions_count" to questions.size)).toJsonArray())
    val quiz = StandInServer.obj("id" to id, "test_paper" to testPaper, "test_paper_entries" to entries.toJsonArray(),
      "questions" to questions.toJsonArray(), "suites" to JsonArray())
    val exam = StandInServer.obj("id" to id, "quiz" to quiz)
    keepQuiz(server, exam, details)
    return server.json(201, exam)
  }

  /** Keeps the quiz [exam] with the right answers of its questions ([details]) for scoring on submit. */
  fun keepQuiz(server: StandInServer, exam: JsonObject, details: List<JsonElement>) {
    val all = server.store.get(quizzes)!!.asJsonArray.apply { add(exam.deepCopy().apply { add("question_details", details.toJsonArray()) }) }
    server.store.put(quizzes, all.toString())
  }

  /** Scores the answers (`answer_inputs[<input id>][answer_text]`) against the quiz's right answers; the quiz keeps them. */
  private fun submitQuiz(server: StandInServer, c: StandInServer.Call, id: String): MockResponse? {
    val all = server.store.get(quizzes)!!.asJsonArray
    val kept = all.map { it.asJsonObject }.lastOrNull { it["id"].asString == id } ?: return null // the last: a homework's quiz made again keeps its id
    if (kept.has("answer_inputs")) return server.json(409, StandInServer.obj("error" to "submitted"))
    val answers = (c.form + c.query).mapNotNull { (k, v) -> Regex("answer_inputs\\[(\\d+)]\\[answer_text]").matchEntire(k)?.let { it.groupValues[1] to v } }.toMap()
    val scored = kept["question_details"].asJsonArray.flatMap { it.asJsonObject["correct_inputs"].asJsonArray }.map { it.asJsonObject }.map { right ->
      val text = answers[right["question_input_id"].asString]?.trim().orEmpty()
      val state = when {
        text.isEmpty() -> "unfilled"
        right["display_answers"].asJsonArray.any { it.asString.equals(text, ignoreCase = true) } -> "correct"
        else -> "wrong"
      }
      StandInServer.obj("question_id" to right["question_id"].asLong, "question_input_id" to right["question_input_id"].asLong, "answer_text" to text, "state" to state)
    }
    kept.add("answer_inputs", scored.toJsonArray())
    kept.addProperty("score", scored.count { it["state"].asString == "correct" } * 10)
    server.store.put(quizzes, all.toString())
    return server.json(200, StandInServer.obj("id" to kept["id"].asLong, "quiz" to kept["quiz"]))
  }

  private fun List<JsonElement>.toJsonArray() = JsonArray().also { a -> forEach(a::add) }

  // endregion

  // region self-study repeat-after

  private const val mediaHost = "http://media.standin/"
  private const val speakableRecords = "sst:speakable_records"

  /** The text, its audio (named under the media host) served from this server as a generated WAV. */
  private fun repeatText(server: StandInServer, c: StandInServer.Call): MockResponse {
    val text = server.store.get(c.path)?.toString() ?: return server.notFound()
    Regex(Regex.escape(mediaHost) + "([\\w.-]+\\.wav)").findAll(text).forEach { server.putFile("media/${it.groupValues[1]}", StudentHomeworkRoutes.wav(3.0)) }
    return server.json(200, com.google.gson.JsonParser.parseString(text.replace(mediaHost, "http://${c.req.getHeader("Host")}/media/")))
  }

  /**
   * The student's records of a speakable text: a new one from the evaluator's entries (`entries_attributes[i][...]`),
   * its accuracy the mean of their scores; the last submitted one (404: none yet); one by id; their heads, newest first.
   */
  private fun speakableRecords(server: StandInServer, c: StandInServer.Call, user: String, text: String, rest: String): MockResponse? {
    val all = server.store.get(speakableRecords)!!.asJsonArray
    val mine = all.map { it.asJsonObject }.filter { it["user"].asString == user && it["speakable_text_id"].asString == text }
    return when {
      rest == "records" && c.method == "POST" -> {
        val form = JsonObject().also { o -> (c.form + c.query).forEach { (k, v) -> JsonStore.putParam(o, k, v) } }
        val entries = form["entries_attributes"]?.asJsonObject?.entrySet()?.sortedBy { it.key.toInt() }?.map { it.value.asJsonObject } ?: emptyList()
        if (entries.isEmpty()) return server.json(422, StandInServer.obj("error" to "entries is empty"))
        val record = StandInServer.obj("id" to 70_000 + all.size(), "user" to user, "speakable_text_id" to text.toLong(),
          "entries" to entries.toJsonArray(),
          "audio_url" to c.param("audio_from_qiniu")?.let { "http://${c.req.getHeader("Host")}/" + com.google.gson.JsonParser.parseString(it).asJsonObject["key"].asString }, "accuracy" to SpeakingRoutes.accuracy(entries), "spent_time" to (c.param("spent_time")?.toLongOrNull() ?: 0),
          "created_at" to java.time.OffsetDateTime.now().withNano(0).toString())
        all.add(record)
        server.store.put(speakableRecords, all.toString())
        server.json(201, record)
      }
      c.method != "GET" -> null
      rest == "records/submitted" -> mine.lastOrNull()?.let { server.json(200, it) } ?: server.notFound()
      rest == "speakable_record_heads" -> server.json(200, mine.reversed().map {
        StandInServer.obj("id" to it["id"].asLong, "spent_time" to it["spent_time"].asLong, "created_at" to it["created_at"].asString, "accuracy" to it["accuracy"])
      }.toJsonArray())
      else -> mine.firstOrNull { it["id"].asString == rest.substringAfter('/') }?.let { server.json(200, it) } ?: server.notFound()
    }
  }

  // endregion
}
