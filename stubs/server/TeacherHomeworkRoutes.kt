// Stand-in server routes of the teacher homework jobs (see StandInServer.JobRoutes).
// Data (stubs/server/data/thw.json): the workathon list `/v3/teachers/workathon_infos` (a new workathon appended there
// shows on the homework tab), the students' homework papers `thw:homework_papers` and submitted answer sheets
// `thw:answer_sheets` (the students are those of the class's roster, `/v3/teachers/clazzes/<id>/studentships`); the
// views the app asks for are derived from these, so a grading, confirmation or rejection shows everywhere at once.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import okhttp3.mockwebserver.MockResponse
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object TeacherHomeworkRoutes : StandInServer.JobRoutes {
  private const val WORKATHONS = "/v3/teachers/workathon_infos"
  private const val PAPERS = "thw:homework_papers"
  private const val SHEETS = "thw:answer_sheets"
  private val homework = Regex("/v3/teachers/homeworks/(\\d+)/(homework_paper_infos|answer_sheets|answer_sheets/reject|showcases)")
  private val check = Regex("/v3/teachers/homeworks/(\\d+)/questions/(\\d+)/check")
  private val info = Regex("/v3/teachers/homework_infos/(\\d+)/(confirm|remind|publish)")
  private val paperSheet = Regex("/v3/teachers/homework_papers/(\\d+)/answer_sheets/submitted")
  private val speakable = Regex("/v3/teachers/homework_papers/(\\d+)/speakable_records/submitted")

  override fun route(server: StandInServer, c: StandInServer.Call, user: String?): MockResponse? {
    if (user == null) return null
    val p = c.path
    val get = c.method == "GET"
    homework.matchEntire(p)?.destructured?.let { (id, what) ->
      val h = id.toLong()
      if (findHomework(server, h) == null) return null
      return when {
        get && what == "homework_paper_infos" -> server.json(200, paperInfos(server, h))
        get && what == "answer_sheets" -> server.json(200, array(sheets(server).filter { long(it, "homework_id") == h && it["state"].asString == c.param("filter") }))
        c.method == "PATCH" && what == "answer_sheets/reject" -> reject(server, c, h)
        c.method == "POST" && what == "showcases" -> showcase(server, c, h)
        else -> null
      }
    }
    check.matchEntire(p)?.destructured?.let { (h, q) -> if (c.method == "POST") return check(server, c, h.toLong(), q.toLong()) }
    info.matchEntire(p)?.destructured?.let { (id, action) ->
      val h = id.toLong()
      val hw = findHomework(server, h) ?: return null
      if (c.method != "POST") return null
      return when (action) {
        "confirm" -> confirm(server, h, hw)
        "remind" -> remind(server, h, hw)
        else -> null
      }
    }
    paperSheet.matchEntire(p)?.destructured?.let { (id) ->
      if (!get) return null
      return sheets(server).firstOrNull { long(it, "homework_paper_id") == id.toLong() && it["state"].asString == "submitted" }
        ?.let { server.json(200, it) } ?: server.notFound()
    }
    speakable.matchEntire(p)?.destructured?.let { (id) -> if (get) return speakableRecord(server, c, id.toLong()) }
    if (get && p == "/v3/teachers/workathon_infos_pagination") return workathonPage(server, c)
    return null
  }

  // --- the homework tab -------------------------------------------------------------------------------------------

  /** Mine and the start screens' workathons, newest first, with homework stats derived from the papers. */
  private fun workathons(server: StandInServer): List<JsonObject> {
    val start = server.store.get("/v3/teachers/workathon_infos_pagination")?.asJsonObject?.getAsJsonArray("list")?.map { it.asJsonObject } ?: emptyList()
    val papers = papers(server)
    return (objects(server, WORKATHONS) + start).sortedByDescending { it["workathon"].asJsonObject["published_at"].asString }.onEach { info ->
      val stats = info["workathon"].asJsonObject.getAsJsonArray("homeworks").map { it.asJsonObject }.mapNotNull { hw ->
        val mine = papers.filter { long(it, "homework_id") == long(hw, "id") }
        if (mine.isEmpty()) return@mapNotNull null
        StandInServer.obj("id" to long(hw, "id"), "homework_id" to long(hw, "id"),
          "finished_homework_papers_count" to mine.count { set(it, "finished_at") },
          "checked_homework_papers_count" to mine.count { set(it, "checked_at") },
          "confirmed_homework_papers_count" to mine.count { set(it, "confirmed_at") })
      }
      if (stats.isNotEmpty()) info.add("homework_stats", array(stats))
    }
  }

  /** `filter`: focusable (something still open: deadline ahead or papers unconfirmed), unconfirmed (finished, not confirmed). */
  private fun workathonPage(server: StandInServer, c: StandInServer.Call): MockResponse {
    val now = OffsetDateTime.now()
    var rows = workathons(server).filter { info ->
      val w = info["workathon"].asJsonObject
      val stats = info.getAsJsonArray("homework_stats").map { it.asJsonObject }
      fun statOf(hw: JsonObject) = stats.firstOrNull { long(it, "homework_id") == long(hw, "id") }
      val homeworks = w.getAsJsonArray("homeworks").map { it.asJsonObject }
      when (c.param("filter")) {
        "focusable" -> OffsetDateTime.parse(w["deadline_at"].asString).isAfter(now) ||
          homeworks.any { (statOf(it)?.get("confirmed_homework_papers_count")?.asInt ?: 0) < it["homework_papers_count"].asInt }
        "unconfirmed" -> homeworks.any { hw -> statOf(hw)?.let { it["finished_homework_papers_count"].asInt > it["confirmed_homework_papers_count"].asInt } == true }
        else -> true
      }
    }
    c.param("before_row_id")?.takeIf { it.isNotEmpty() }?.let { id -> rows = rows.dropWhile { it["row_id"].asString != id }.drop(1) }
    c.param("limit")?.toIntOrNull()?.let { rows = rows.take(it) }
    return server.json(200, StandInServer.obj("id" to 1, "list" to array(rows)))
  }

  // --- a homework's papers and sheets -------------------------------------------------------------------------------

  private fun paperInfos(server: StandInServer, h: Long): JsonArray {
    val workathon = objects(server, WORKATHONS).map { it["workathon"].asJsonObject }.first { long(it, "id") == long(findHomework(server, h)!!, "workathon_id") }
    val students = students(server, workathon["clazz"].asJsonObject["id"].asString)
    return array(papers(server).filter { long(it, "homework_id") == h }.map { paper ->
      val student = students.first { long(it, "id") == long(paper, "student_id") }
      StandInServer.obj("id" to long(paper, "id"), "homework_paper" to paper, "student" to student, "studentship_number" to student["studentship_number"])
    })
  }

  /** Scores and comments for pending inputs; a score above the input's weight is refused item by item (422). */
  private fun check(server: StandInServer, c: StandInServer.Call, h: Long, q: Long): MockResponse {
    val hw = findHomework(server, h) ?: return server.notFound()
    val question = server.store.get("/v3/teachers/test_paper_infos/${hw["courseware_token"].asString}")?.asJsonObject
      ?.getAsJsonArray("questions")?.map { it.asJsonObject }?.firstOrNull { long(it, "id") == q } ?: return server.notFound()
    val sheets = sheets(server)
    val results = JsonArray()
    var i = 0
    while (true) {
      val id = c.param("unchecked_answer_inputs_attributes[$i][id]")?.toLong() ?: break
      val score = c.param("unchecked_answer_inputs_attributes[$i][score]")?.takeIf { it.isNotEmpty() }?.let { BigDecimal(it) }
      val comment = c.param("unchecked_answer_inputs_attributes[$i][comment]")
      i++
      val sheet = sheets.firstOrNull { s -> long(s, "homework_id") == h && inputs(s).any { long(it, "id") == id } }
      val input = sheet?.let { inputs(it).first { x -> long(x, "id") == id } }
      val weight = input?.let { x -> question.getAsJsonArray("inputs").map { it.asJsonObject }.firstOrNull { long(it, "id") == long(x, "question_input_id") } }
        ?.get("weight")?.asString?.let { BigDecimal(it) } ?: BigDecimal.ONE
      val error = when {
        input == null || long(input, "question_id") != q -> "answer_input" to "不存在"
        input["state"].asString != "pending" -> "answer_input" to "已批改"
        score == null -> "score" to "不能为空"
        score.signum() < 0 || score > weight -> "score" to "不能超过 ${weight.stripTrailingZeros().toPlainString()} 分"
        else -> null
      }
      if (error != null) {
        results.add(StandInServer.obj("id" to id, "status" to 422, "errors" to StandInServer.obj(error.first to JsonArray().also { it.add(error.second) })))
        continue
      }
      input!!.addProperty("score", score!!.stripTrailingZeros().toPlainString())
      input.addProperty("comment", comment)
      input.addProperty("state", when { score.compareTo(weight) == 0 -> "correct"; score.signum() == 0 -> "wrong"; else -> "processed" })
      rescore(server, sheet!!)
      results.add(StandInServer.obj("id" to id, "status" to 200, "data" to input))
    }
    server.store.put(SHEETS, array(sheets).toString())
    return server.json(200, StandInServer.obj("result" to results))
  }

  /** A sheet's score, accuracy and pending count from its inputs; its paper follows (checked once nothing is pending). */
  private fun rescore(server: StandInServer, sheet: JsonObject) {
    val inputs = inputs(sheet)
    val score = inputs.fold(BigDecimal.ZERO) { sum, x -> sum + (x["score"]?.takeUnless { it.isJsonNull }?.asString?.let(::BigDecimal) ?: BigDecimal.ZERO) }
    val accuracy = score.multiply(BigDecimal(100)).divide(BigDecimal(sheet["total_score"].asString), 2, RoundingMode.HALF_UP)
    sheet.addProperty("score", score.toPlainString())
    sheet.addProperty("accuracy", accuracy.stripTrailingZeros().toPlainString())
    sheet.addProperty("pending_questions_count", inputs.filter { it["state"].asString == "pending" }.map { long(it, "question_id") }.distinct().size)
    updatePaper(server, long(sheet, "homework_paper_id")) { paper ->
      paper.addProperty("score", score.toPlainString())
      paper.addProperty("accuracy", accuracy.stripTrailingZeros().toPlainString())
      if (sheet["pending_questions_count"].asInt == 0) paper.addProperty("checked_at", now())
    }
  }

  /** Confirms the finished papers whose sheets wait for no teacher: the students may see their scores. */
  private fun confirm(server: StandInServer, h: Long, hw: JsonObject): MockResponse {
    val pending = sheets(server).filter { long(it, "homework_id") == h && it["pending_questions_count"].asInt > 0 }.map { long(it, "homework_paper_id") }
    val papers = papers(server)
    papers.filter { long(it, "homework_id") == h && set(it, "finished_at") && !set(it, "confirmed_at") && long(it, "id") !in pending }.forEach {
      if (!set(it, "checked_at")) it.addProperty("checked_at", now())
      it.addProperty("confirmed_at", now())
    }
    server.store.put(PAPERS, array(papers).toString())
    return server.json(200, StandInServer.obj("id" to h, "homework" to hw, "homework_papers" to array(papers.filter { long(it, "homework_id") == h })))
  }

  /** Sends the chosen sheets back: each is rejected and its paper is open again for the student. */
  private fun reject(server: StandInServer, c: StandInServer.Call, h: Long): MockResponse {
    val ids = (c.query + c.form).filter { it.first == "answer_sheet_ids[]" }.map { it.second.toLong() }
    val sheets = sheets(server)
    val chosen = sheets.filter { long(it, "homework_id") == h && long(it, "id") in ids && it["state"].asString == "submitted" }
    if (ids.isEmpty() || chosen.size != ids.size) return server.json(422, StandInServer.obj("error" to "answer_sheet_ids"))
    chosen.forEach { sheet ->
      sheet.addProperty("state", "rejected")
      sheet.addProperty("remark", c.param("remark"))
      updatePaper(server, long(sheet, "homework_paper_id")) { paper ->
        listOf("finished_at", "checked_at", "confirmed_at", "score", "accuracy").forEach { paper.add(it, JsonNull.INSTANCE) }
        paper.addProperty("state", "rejected")
      }
    }
    server.store.put(SHEETS, array(sheets).toString())
    return server.json(200, StandInServer.obj("rejected" to ids.size))
  }

  /** A reminder to the students who have not finished; the homework comes back. */
  private fun remind(server: StandInServer, h: Long, hw: JsonObject): MockResponse {
    val unfinished = papers(server).filter { long(it, "homework_id") == h && !set(it, "finished_at") }.map { long(it, "student_id") }
    val reminders = objects(server, "thw:reminders") + StandInServer.obj("homework_id" to h, "student_ids" to JsonArray().also { a -> unfinished.forEach { a.add(it) } }, "sent_at" to now())
    server.store.put("thw:reminders", array(reminders).toString())
    return server.json(200, hw)
  }

  /** The results page of a homework, with the chosen students' work shown as examples. */
  private fun showcase(server: StandInServer, c: StandInServer.Call, h: Long): MockResponse {
    val ids = (c.query + c.form).filter { it.first.matches(Regex("items_attributes\\[\\d+]\\[student_id]")) }.map { it.second }
    val token = "%08x".format((h.toString() + ids.joinToString(",")).hashCode())
    val list = objects(server, "thw:showcases") + StandInServer.obj("id" to token, "homework_id" to h, "student_ids" to ids.joinToString(","))
    server.store.put("thw:showcases", array(list).toString())
    return server.json(201, StandInServer.obj("id" to list.size, "url" to "http://${c.req.getHeader("Host")}/showcases/$token"))
  }

  /** A student's submitted read-aloud record; its recording (`thw:speakable_records` holds no file) is served as a WAV. */
  private fun speakableRecord(server: StandInServer, c: StandInServer.Call, paper: Long): MockResponse {
    val record = objects(server, "thw:speakable_records").firstOrNull { long(it, "homework_paper_id") == paper } ?: return server.notFound()
    val key = "thw/records/${long(record, "id")}.wav"
    server.putFile(key, wav(record["entries"].asJsonArray.sumOf { it.asJsonObject["record_duration"].asDouble }))
    record.addProperty("audio_url", "http://${c.req.getHeader("Host")}/$key")
    return server.json(200, record)
  }

  /** A silent 16 kHz mono 16-bit PCM WAV of that many seconds. */
  private fun wav(seconds: Double): ByteArray {
    val data = (seconds * 16000).toInt() * 2
    val b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
      .putInt(16000).putInt(32000).putShort(2).putShort(16).put("data".toByteArray()).putInt(data)
    return b.array()
  }

  // --- store helpers -----------------------------------------------------------------------------------------------

  private fun findHomework(server: StandInServer, h: Long): JsonObject? = objects(server, WORKATHONS)
    .flatMap { it["workathon"].asJsonObject.getAsJsonArray("homeworks").map { hw -> hw.asJsonObject } }.firstOrNull { long(it, "id") == h }

  private fun updatePaper(server: StandInServer, id: Long, change: (JsonObject) -> Unit) {
    val papers = papers(server)
    papers.first { long(it, "id") == id }.let(change)
    server.store.put(PAPERS, array(papers).toString())
  }

  private fun objects(server: StandInServer, key: String) = (server.store.get(key) as? JsonArray)?.map { it.asJsonObject } ?: emptyList()
  private fun papers(server: StandInServer) = objects(server, PAPERS)
  private fun sheets(server: StandInServer) = objects(server, SHEETS)
  /** The students of the class's roster, with their numbers. */
  private fun students(server: StandInServer, clazz: String) = objects(server, "/v3/teachers/clazzes/$clazz/studentships")
    .map { s -> s["student"].asJsonObject.also { it.add("studentship_number", s["number"]) } }
  private fun inputs(sheet: JsonObject) = sheet.getAsJsonArray("answer_inputs").map { it.asJsonObject }
  private fun long(o: JsonObject, field: String) = o[field].asLong
  private fun set(o: JsonObject, field: String) = o[field]?.isJsonNull == false
  private fun array(items: List<JsonElement>) = JsonArray().also { a -> items.forEach(a::add) }
  private fun now() = OffsetDateTime.now(ZoneOffset.ofHours(8)).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}
