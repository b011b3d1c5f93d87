// Stand-in server routes of the speaking homework job (see StandInServer.JobRoutes): a read-aloud / repeat-after
// homework's record is created from the evaluator's entries (`entries_attributes[i][...]`, the recording uploaded
// first, `audio_from_qiniu`), its accuracy the mean of the entries' scores; the homework's paper in the student's
// workathon list is then finished with that score; the last submitted record is served back. Seed: data/spk.json.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.OffsetDateTime

object SpeakingRoutes : StandInServer.JobRoutes {
  private const val records = "spk:speakable_records"
  private const val workathons = "/v3/students/workathoners_pagination"
  private val path = Regex("/v3/students/homeworks/(\\d+)/speakable_records(/submitted)?")
  private val speakable = setOf("RepeatText", "SpeechText")

  override fun route(server: StandInServer, c: StandInServer.Call, user: String?): MockResponse? {
    user ?: return null
    val m = path.matchEntire(c.path) ?: return null
    val homeworkId = m.groupValues[1].toLong()
    val all = server.store.get(workathons)!!.asJsonObject
    val bundle = all["list"].asJsonArray.map { it.asJsonObject }
      .firstOrNull { b -> b["homeworks"].asJsonArray.any { it.asJsonObject["id"].asLong == homeworkId } } ?: return server.notFound()
    val homework = bundle["homeworks"].asJsonArray.map { it.asJsonObject }.first { it["id"].asLong == homeworkId }
    if (homework["courseware_type"].asString !in speakable) return null
    val stored = server.store.get(records)!!.asJsonArray
    val mine = stored.map { it.asJsonObject }.filter { it["user"].asString == user && it["homework_id"].asLong == homeworkId }
    return when {
      m.groupValues[2].isNotEmpty() && c.method == "GET" -> mine.lastOrNull()?.let { server.json(200, it) } ?: server.notFound()
      m.groupValues[2].isEmpty() && c.method == "POST" -> {
        val form = JsonObject().also { o -> (c.form + c.query).forEach { (k, v) -> JsonStore.putParam(o, k, v) } }
        val entries = form["entries_attributes"]?.asJsonObject?.entrySet()?.sortedBy { it.key.toInt() }?.map { entry(it.value.asJsonObject) }.orEmpty()
        if (entries.isEmpty()) return server.json(422, StandInServer.obj("error" to "entries is empty"))
        val accuracy = accuracy(entries)
        val audio = c.param("audio_from_qiniu")?.let { "http://${c.req.getHeader("Host")}/" + JsonParser.parseString(it).asJsonObject["key"].asString }
        val spent = c.param("spent_time")?.toLongOrNull() ?: 0
        val record = StandInServer.obj("id" to 80_000 + stored.size(), "user" to user, "homework_id" to homeworkId,
          "entries" to JsonArray().also { a -> entries.forEach(a::add) }, "audio_url" to audio, "accuracy" to accuracy,
          "spent_time" to spent, "created_at" to OffsetDateTime.now().withNano(0).toString())
        stored.add(record)
        server.store.put(records, stored.toString())
        finishPaper(server, all, bundle, homeworkId, accuracy, spent, user)
        server.json(201, record)
      }
      else -> null
    }
  }

  /** A speaking record's accuracy (the student's homework, self-study and the teacher's alike): the mean of its entries' scores, each sentence's 得分. */
  fun accuracy(entries: List<JsonObject>): BigDecimal = entries.map { it["score"].asBigDecimal }.fold(BigDecimal.ZERO, BigDecimal::add)
    .divide(entries.size.toBigDecimal(), 2, RoundingMode.HALF_UP)

  /** An entry as the app reads it back (PronunciationResult): the `rate_*` parameters under their field names. */
  private fun entry(sent: JsonObject): JsonObject = JsonObject().also { e ->
    sent.entrySet().forEach { (k, v) -> e.add(if (k.startsWith("rate_")) k.removePrefix("rate_") else k, v) }
  }

  /** The homework is done: its paper (made if the list has none) is finished now, with the record's score and time. */
  private fun finishPaper(server: StandInServer, all: JsonObject, bundle: JsonObject, homeworkId: Long, score: BigDecimal, spent: Long, user: String) {
    val papers = bundle["homework_papers"].asJsonArray
    val paper = papers.map { it.asJsonObject }.firstOrNull { it["homework_id"].asLong == homeworkId }
      ?: StandInServer.obj("id" to 500 + homeworkId, "homework_id" to homeworkId, "student_id" to StudentHomeworkRoutes.studentId(server, user), "submission_count" to 0).also { papers.add(it) }
    paper.addProperty("finished_at", OffsetDateTime.now().withNano(0).toString())
    paper.addProperty("state", "finished")
    paper.addProperty("submission_count", paper["submission_count"].asInt + 1)
    paper.addProperty("score", score)
    paper.addProperty("accuracy", score)
    paper.addProperty("spent_time", spent)
    val lists = all["list"].asJsonArray.map { it.asJsonObject }
    val finished = lists.sumOf { b -> b["homework_papers"].asJsonArray.count { it.asJsonObject["finished_at"]?.isJsonNull == false } }
    all.addProperty("unfinished_homework_papers_count", lists.sumOf { it["homeworks"].asJsonArray.size() } - finished)
    server.store.put(workathons, all.toString())
  }
}
