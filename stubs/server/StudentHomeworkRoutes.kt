// Stand-in server routes of the student homework jobs (see StandInServer.JobRoutes): the coursewares a homework
// names, the answer sheet of a test paper (start, tape, progress, submit with a score computed from the stored test
// paper's correct inputs), redo/strengthen quizzes, and the listening and reading records; each finished homework
// gets its paper in the student's workathon list. Seed data: stubs/server/data/shw.json.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.sin

object StudentHomeworkRoutes : StandInServer.JobRoutes {
  private const val sheets = "shw:answer_sheets"
  private const val records = "shw:records"
  private const val workathons = "/v3/students/workathoners_pagination"
  private const val mediaHost = "http://media.standin/"
  private val coursewares = listOf("/v3/students/test_paper_infos/", "/v3/students/listen_texts/", "/v3/students/references/")
  private val homeworkPath = Regex("/v3/students/homeworks/(\\d+)/(.+)")
  private val sheetAction = Regex("answer_sheets/(\\d+)/(resume|tape|progress|submit|interpretation|revise)")
  private val recordAction = Regex("(listen_text|reference)_records/(start|(\\d+)/submit)")
  private val quizPath = Regex("/v3/students/answer_sheets/(\\d+)/(redo|strengthen)_quizzes")

  override fun route(server: StandInServer, c: StandInServer.Call, user: String?): MockResponse? {
    user ?: return null
    val p = c.path
    if (c.method == "GET" && coursewares.any { p.startsWith(it) }) {
      val value = server.store.get(p) ?: return server.notFound()
      return server.json(200, withMedia(server, c, value))
    }
    quizPath.matchEntire(p)?.takeIf { c.method == "POST" }?.let { return quiz(server, it.groupValues[1], it.groupValues[2]) }
    val m = homeworkPath.matchEntire(p) ?: return null
    val homeworkId = m.groupValues[1].toLong()
    val rest = m.groupValues[2]
    val homework = homework(server, homeworkId) ?: return server.notFound()
    val mine = sheetsOf(server, homeworkId)
    return when {
      rest == "homework_paper" && c.method == "GET" -> paper(server, homeworkId)?.let { server.json(200, it) } ?: server.notFound()
      rest == "answer_sheets/draft" && c.method == "GET" ->
        mine.lastOrNull { it["submitted_at"].isJsonNull }?.let { server.json(200, it) } ?: server.notFound()
      rest == "answer_sheets/start" && c.method == "POST" -> server.json(201, start(server, homework, user))
      rest == "answer_sheets/submitted" && c.method == "GET" ->
        mine.lastOrNull { !it["submitted_at"].isJsonNull }?.let { server.json(200, it) } ?: server.notFound()
      rest == "answer_sheets/rejected" && c.method == "GET" -> mine.lastOrNull()?.let { server.json(200, it) } ?: server.notFound()
      sheetAction.matches(rest) -> {
        val (id, action) = sheetAction.matchEntire(rest)!!.destructured
        val sheet = mine.firstOrNull { it["id"].asString == id } ?: return server.notFound()
        if (action == "interpretation") return server.json(200, interpretation(server, homework))
        if (action == "revise") return if (sheet["submitted_at"].isJsonNull) server.json(422, StandInServer.obj("error" to "not submitted"))
          else server.json(200, revise(server, homework, sheet, c).also { save(server, it) })
        if (action != "resume" && c.param("token") != sheet["token"].asString) return server.json(409, StandInServer.obj("error" to "token_invalid"))
        if (action != "resume" && !sheet["submitted_at"].isJsonNull) return server.json(409, StandInServer.obj("error" to "submitted"))
        when (action) {
          "resume" -> sheet.addProperty("response_date", now())
          "tape" -> takeInputs(sheet, c)
          "progress" -> sheet.addProperty("progress_data_text", c.param("progress_data_text"))
          "submit" -> submit(server, homework, sheet, c, user)
        }
        save(server, sheet)
        server.json(200, sheet)
      }
      recordAction.matches(rest) && c.method == "POST" -> {
        val g = recordAction.matchEntire(rest)!!.groupValues
        record(server, homework, g[1], g[3].takeIf { it.isNotEmpty() }, c, user)
      }
      else -> null
    }
  }

  // region coursewares and media

  /** Media named under the seed's media host is served here, from this server's own address, as generated WAV tones. */
  private fun withMedia(server: StandInServer, c: StandInServer.Call, value: JsonElement): JsonElement {
    val text = value.toString()
    Regex(Regex.escape(mediaHost) + "([\\w.-]+)\\.wav").findAll(text).forEach { server.putFile("media/${it.groupValues[1]}.wav", wav(2.0)) }
    return JsonParser.parseString(text.replace(mediaHost, "http://${c.req.getHeader("Host")}/media/"))
  }

  /** A mono 16-bit PCM WAV of [seconds] of a 440 Hz tone at 16 kHz. */
  fun wav(seconds: Double): ByteArray {
    val rate = 16_000
    val samples = (rate * seconds).toInt()
    val out = java.io.ByteArrayOutputStream()
    fun int(v: Int, n: Int) = repeat(n) { out.write((v shr (8 * it)) and 0xff) }
    out.write("RIFF".toByteArray()); int(36 + samples * 2, 4); out.write("WAVEfmt ".toByteArray())
    int(16, 4); int(1, 2); int(1, 2); int(rate, 4); int(rate * 2, 4); int(2, 2); int(16, 2)
    out.write("data".toByteArray()); int(samples * 2, 4)
    for (i in 0 until samples) int((sin(2 * Math.PI * 440 * i / rate) * 8000).toInt(), 2)
    return out.toByteArray()
  }

  // endregion

  // region the homework and its paper

  /** The signed-in [user]'s account id (the sheets' and papers' student_id). */
  fun studentId(server: StandInServer, user: String) = server.store.get("$user:/v3/account")!!.asJsonObject["id"].asLong

  private fun list(server: StandInServer) = server.store.get(workathons)!!.asJsonObject

  private fun homework(server: StandInServer, id: Long): JsonObject? = list(server)["list"].asJsonArray
    .flatMap { it.asJsonObject["homeworks"].asJsonArray }.map { it.asJsonObject }.firstOrNull { it["id"].asLong == id }

  private fun paper(server: StandInServer, homeworkId: Long): JsonObject? = list(server)["list"].asJsonArray
    .flatMap { it.asJsonObject["homework_papers"].asJsonArray }.map { it.asJsonObject }.firstOrNull { it["homework_id"].asLong == homeworkId }

  /** The homework is done: its paper in the workathon list is finished now, with what [fill] sets. */
  private fun finishPaper(server: StandInServer, homeworkId: Long, user: String, fill: (JsonObject) -> Unit): JsonObject {
    val all = list(server)
    val bundle = all["list"].asJsonArray.map { it.asJsonObject }.first { b -> b["homeworks"].asJsonArray.any { it.asJsonObject["id"].asLong == homeworkId } }
    val papers = bundle["homework_papers"].asJsonArray
    val paper = papers.map { it.asJsonObject }.firstOrNull { it["homework_id"].asLong == homeworkId }
      ?: StandInServer.obj("id" to 500 + homeworkId, "homework_id" to homeworkId, "student_id" to studentId(server, user), "submission_count" to 0).also { papers.add(it) }
    paper.addProperty("finished_at", now())
    paper.addProperty("state", "finished")
    paper.addProperty("submission_count", paper["submission_count"].asInt + 1)
    fill(paper)
    val homeworks = all["list"].asJsonArray.sumOf { it.asJsonObject["homeworks"].asJsonArray.size() }
    val finished = all["list"].asJsonArray.sumOf { b -> b.asJsonObject["homework_papers"].asJsonArray.count { it.asJsonObject["finished_at"]?.isJsonNull == false } }
    all.addProperty("unfinished_homework_papers_count", homeworks - finished)
    server.store.put(workathons, all.toString())
    return paper
  }

  // endregion

  // region answer sheets

  private fun sheetsOf(server: StandInServer, homeworkId: Long) =
    server.store.get(sheets)!!.asJsonArray.map { it.asJsonObject }.filter { it["homework_id"].asLong == homeworkId }

  private fun save(server: StandInServer, sheet: JsonObject) {
    val all = server.store.get(sheets)!!.asJsonArray
    val others = all.filter { it.asJsonObject["id"].asString != sheet["id"].asString }
    server.store.put(sheets, JsonArray().also { a -> others.forEach(a::add); a.add(sheet) }.toString())
  }

  private fun testPaper(server: StandInServer, homework: JsonObject) =
    server.store.get("/v3/students/test_paper_infos/" + homework["courseware_token"].asString)!!.asJsonObject

  private fun interpretation(server: StandInServer, homework: JsonObject) =
    server.store.get("shw:interpretations/" + homework["courseware_token"].asString)!!.asJsonObject

  /** A new sheet: every input of the paper's questions unfilled. */
  private fun start(server: StandInServer, homework: JsonObject, user: String): JsonObject {
    val paper = testPaper(server, homework)
    val inputs = JsonArray()
    paper["questions"].asJsonArray.map { it.asJsonObject }.forEach { q ->
      q["inputs"].asJsonArray.map { it.asJsonObject }.forEach { i ->
        inputs.add(StandInServer.obj("id" to 1000 + i["id"].asLong, "question_id" to q["id"].asLong, "question_input_id" to i["id"].asLong,
          "answer_text" to null, "state" to "unfilled", "collected" to false, "spent_time" to 0))
      }
    }
    val id = (server.store.get(sheets)!!.asJsonArray.maxOfOrNull { it.asJsonObject["id"].asLong } ?: 700) + 1
    val sheet = StandInServer.obj("id" to id, "homework_id" to homework["id"].asLong, "token" to "sheet-$id-" + System.nanoTime(),
      "test_paper_id" to paper["test_paper"].asJsonObject["id"].asLong, "student_id" to studentId(server, user), "created_at" to now(), "start_at" to now(),
      "response_date" to now(), "submitted_at" to null, "score" to 0, "accuracy" to 0, "total_score" to totalScore(paper),
      "spent_time" to 0, "pending_questions_count" to 0, "processing_questions_count" to 0, "progress_data_text" to null,
      "answer_inputs" to inputs, "revision_items" to JsonArray())
    save(server, sheet)
    return sheet
  }

  private fun totalScore(paper: JsonObject): BigDecimal = paper["test_paper_entries"].asJsonArray.map { it.asJsonObject }
    .filter { it.has("question_score") }.fold(BigDecimal.ZERO) { s, e -> s + e["question_score"].asBigDecimal }

  /** The form's inputs (`i_<input id>[answer_text]`) onto the sheet's answers: a filled one pending, an empty one unfilled. */
  private fun takeInputs(sheet: JsonObject, c: StandInServer.Call) {
    val texts = (c.form + c.query).mapNotNull { (k, v) -> Regex("i_(\\d+)\\[answer_text]").matchEntire(k)?.let { it.groupValues[1].toLong() to v } }
    sheet["answer_inputs"].asJsonArray.map { it.asJsonObject }.forEach { a ->
      val text = texts.lastOrNull { it.first == a["question_input_id"].asLong }?.second ?: return@forEach
      a.addProperty("answer_text", text)
      a.addProperty("state", if (text.isBlank()) "unfilled" else "pending")
    }
  }

  /**
   * Scores the sheet from the test paper: an input with correct inputs in the paper's interpretation is correct when its
   * text equals one of their answers (case and outer spaces aside) and then earns its share (by weight) of the entry's
   * question_score; else wrong (collected into the errorbag) or unfilled, earning 0. An input without correct inputs
   * (a text area) waits for the teacher. Accuracy: score / total score, in percent.
   */
  private fun grade(server: StandInServer, homework: JsonObject, answers: JsonArray): List<Pair<JsonObject, BigDecimal>> {
    val paper = testPaper(server, homework)
    val correct = interpretation(server, homework)["question_details"].asJsonArray.flatMap { it.asJsonObject["correct_inputs"].asJsonArray }
      .map { it.asJsonObject }.associateBy { it["question_input_id"].asLong }
    val questions = paper["questions"].asJsonArray.map { it.asJsonObject }.associateBy { it["id"].asLong }
    val entryScore = paper["test_paper_entries"].asJsonArray.map { it.asJsonObject }.filter { it.has("question_score") }
      .associate { it["question_id"].asLong to it["question_score"].asBigDecimal }
    return answers.map { it.asJsonObject }.map { a ->
      val qid = a["question_id"].asLong
      val text = a["answer_text"].takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
      val key = correct[a["question_input_id"].asLong]
      val inputs = questions[qid]!!["inputs"].asJsonArray.map { it.asJsonObject }
      val weight = { i: JsonObject -> i["weight"]?.asBigDecimal ?: BigDecimal.ONE }
      val share = (entryScore[qid] ?: BigDecimal.ZERO) * weight(inputs.first { it["id"].asLong == a["question_input_id"].asLong }) /
        inputs.fold(BigDecimal.ZERO) { s, i -> s + weight(i) }
      val state = when {
        text.isEmpty() -> "unfilled"
        key == null -> "pending"
        key["display_answers"].asJsonArray.any { it.asString.trim().equals(text, ignoreCase = true) } -> "correct"
        else -> "wrong"
      }
      a.addProperty("state", state)
      a.addProperty("collected", state == "wrong")
      if (state != "pending") a.addProperty("score", if (state == "correct") share.stripTrailingZeros().toPlainString() else "0")
      a to share
    }
  }

  private fun submit(server: StandInServer, homework: JsonObject, sheet: JsonObject, c: StandInServer.Call, user: String) {
    takeInputs(sheet, c)
    var score = BigDecimal.ZERO
    val pending = mutableSetOf<Long>()
    grade(server, homework, sheet["answer_inputs"].asJsonArray).forEach { (a, share) ->
      when (a["state"].asString) { "correct" -> score += share; "pending" -> pending += a["question_id"].asLong }
    }
    val total = sheet["total_score"].asBigDecimal
    val accuracy = if (total.signum() == 0) BigDecimal.ZERO else score.multiply(BigDecimal(100)).divide(total, 2, RoundingMode.HALF_UP)
    val spent = c.param("spent_time")?.toLongOrNull() ?: 0
    val paperRow = finishPaper(server, homework["id"].asLong, user) {
      it.addProperty("score", score); it.addProperty("accuracy", accuracy); it.addProperty("spent_time", spent)
      it.addProperty("unrevised_count", 0); it.addProperty("processed_count", sheet["answer_inputs"].asJsonArray.size() - pending.size)
    }
    sheet.addProperty("submitted_at", now())
    sheet.addProperty("response_date", now())
    sheet.addProperty("spent_time", spent)
    sheet.addProperty("score", score)
    sheet.addProperty("accuracy", accuracy)
    sheet.addProperty("pending_questions_count", pending.size)
    sheet.addProperty("homework_paper_id", paperRow["id"].asLong)
    // each wrong question is to be corrected (订正)
    val wrong = sheet["answer_inputs"].asJsonArray.map { it.asJsonObject }.filter { it["state"].asString == "wrong" }.groupBy { it["question_id"].asLong }
    sheet.add("revision_items", JsonArray().also { items ->
      wrong.forEach { (qid, answers) -> items.add(StandInServer.obj("id" to 900 + qid, "question_id" to qid, "state" to "pending", "accuracy" to 0,
        "answer_inputs" to JsonArray().also { a -> answers.forEach { a.add(it.deepCopy()) } })) }
    })
  }

  /** A correction: the new answers of each pending revision item are graded; an item all correct is revised. */
  private fun revise(server: StandInServer, homework: JsonObject, sheet: JsonObject, c: StandInServer.Call): JsonObject {
    val texts = (c.form + c.query).mapNotNull { (k, v) -> Regex("i_(\\d+)\\[answer_text]").matchEntire(k)?.let { it.groupValues[1].toLong() to v } }.toMap()
    sheet["revision_items"].asJsonArray.map { it.asJsonObject }.filter { it["state"].asString == "pending" }.forEach { item ->
      val answers = item["answer_inputs"].asJsonArray
      answers.map { it.asJsonObject }.forEach { a -> texts[a["question_input_id"].asLong]?.let { a.addProperty("answer_text", it) } }
      val graded = grade(server, homework, answers)
      if (graded.all { it.first["state"].asString == "correct" }) item.addProperty("state", "revised")
      item.addProperty("accuracy", 100 * graded.count { it.first["state"].asString == "correct" } / graded.size.coerceAtLeast(1))
    }
    return sheet
  }

  /** A quiz from a submitted sheet: redo = its wrong questions; strengthen = the paper's questions of their categories; kept for its submit (StudentStudyRoutes). */
  private fun quiz(server: StandInServer, sheetId: String, kind: String): MockResponse {
    val sheet = server.store.get(sheets)!!.asJsonArray.map { it.asJsonObject }.firstOrNull { it["id"].asString == sheetId } ?: return server.notFound()
    val homework = homework(server, sheet["homework_id"].asLong)!!
    val paper = testPaper(server, homework)
    val wrong = sheet["answer_inputs"].asJsonArray.map { it.asJsonObject }.filter { it["state"].asString == "wrong" }.map { it["question_id"].asLong }.toSet()
    if (wrong.isEmpty()) return server.json(422, StandInServer.obj("error" to "没有错题"))
    val questions = paper["questions"].asJsonArray.map { it.asJsonObject }
    val categories = questions.filter { it["id"].asLong in wrong }.map { it["category"].asJsonObject["id"].asLong }.toSet()
    val chosen = questions.filter { if (kind == "redo") it["id"].asLong in wrong else it["category"].asJsonObject["id"].asLong in categories }
    val ids = chosen.map { it["id"].asLong }.toSet()
    val suites = chosen.mapNotNull { q -> q["suite_id"]?.takeUnless { it.isJsonNull }?.asLong }.toSet()
    val entries = paper["test_paper_entries"].asJsonArray.map { it.asJsonObject }
      .filter { e -> e["question_id"]?.asLong in ids || (e["type"].asString == "content" && e["suite_id"].asLong in suites) }
    val testPaper = paper["test_paper"].asJsonObject.apply { addProperty("name", if (kind == "redo") "错题重做" else "强化练习"); addProperty("questions_count", ids.size) }
    val quiz = StandInServer.obj("id" to sheet["id"].asLong, "test_paper" to testPaper,
      "test_paper_entries" to JsonArray().also { a -> entries.forEach(a::add) }, "questions" to JsonArray().also { a -> chosen.forEach(a::add) },
      "suites" to JsonArray().also { a -> paper["suites"].asJsonArray.filter { it.asJsonObject["id"].asLong in suites }.forEach(a::add) })
    val exam = StandInServer.obj("id" to sheet["id"].asLong * 10 + if (kind == "redo") 1 else 2, "quiz" to quiz)
    StudentStudyRoutes.keepQuiz(server, exam, interpretation(server, homework)["question_details"].asJsonArray.filter { it.asJsonObject["question_id"].asLong in ids })
    return server.json(201, exam)
  }

  // endregion

  // region listening and reading records

  /** Starts a record ([id] null) or submits it: the record finished, the homework's paper finished with the time spent. */
  private fun record(server: StandInServer, homework: JsonObject, kind: String, id: String?, c: StandInServer.Call, user: String): MockResponse {
    val all = server.store.get(records)!!.asJsonArray
    if (id == null) {
      val record = StandInServer.obj("id" to 800 + all.size(), "kind" to kind, "homework_id" to homework["id"].asLong,
        "homework_paper_id" to 0, "finished" to false, "played_time" to 0.0)
      all.add(record)
      server.store.put(records, all.toString())
      return server.json(201, record)
    }
    val record = all.map { it.asJsonObject }.firstOrNull { it["id"].asString == id && it["kind"].asString == kind } ?: return server.notFound()
    if (record["finished"].asBoolean) return server.json(422, StandInServer.obj("error" to "已提交"))
    val spent = c.param("spent_time")?.toLongOrNull() ?: 0
    val paper = finishPaper(server, homework["id"].asLong, user) { it.addProperty("spent_time", spent) }
    record.addProperty("finished", c.param("finished")?.let { it == "true" || it == "1" } ?: true)
    c.param("played_time")?.toDoubleOrNull()?.let { record.addProperty("played_time", it) }
    record.addProperty("homework_paper_id", paper["id"].asLong)
    server.store.put(records, JsonArray().also { a -> all.forEach { a.add(if (it.asJsonObject["id"].asString == id) record else it) } }.toString())
    return server.json(200, record)
  }

  // endregion

  private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date())
}
