// Stand-in server routes of the teacher job lesson preparation (see StandInServer.JobRoutes): the teacher's own
// record of a speakable text she practised (repeat-after or read-aloud), made from the evaluator's entries
// (`entries_attributes[i][...]`, the recording uploaded first, `audio_from_qiniu`), its accuracy the mean of their scores,
// kept under `tles:speakable_records`; and tles.json's read-aloud texts (`tles:<path>`: sentences with positions, as
// the evaluator needs them), answered before the plain seed of the same path, their audio named under the media host
// served from here as a WAV tone.
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import standin.server.StandInServer.Companion.obj

object TeacherLessonRoutes : StandInServer.JobRoutes {
  private const val RECORDS = "tles:speakable_records"
  private val records = Regex("/v3/teachers/speakable_texts/(\\d+)/records")

  override fun route(server: StandInServer, c: StandInServer.Call, user: String?): MockResponse? = when {
    user == null -> null
    c.method == "POST" && records.matches(c.path) -> record(server, c, user, records.find(c.path)!!.groupValues[1])
    c.method == "GET" && c.path.startsWith("/v3/teachers/speech_texts/") && server.store.get("tles:${c.path}") != null -> speechText(server, c)
    else -> null
  }

  private fun record(server: StandInServer, c: StandInServer.Call, user: String, text: String): MockResponse {
    val form = JsonObject().also { o -> (c.form + c.query).forEach { (k, v) -> JsonStore.putParam(o, k, v) } }
    val entries = form["entries_attributes"]?.asJsonObject?.entrySet()?.sortedBy { it.key.toInt() }?.map { it.value.asJsonObject } ?: emptyList()
    if (entries.isEmpty()) return server.json(422, obj("error" to "entries is empty"))
    val all = server.store.get(RECORDS)!!.asJsonArray
    val record = obj("id" to 80_000 + all.size(), "user" to user, "speakable_text_id" to text.toLong(),
      "entries" to JsonArray().also { a -> entries.forEach(a::add) }, "accuracy" to SpeakingRoutes.accuracy(entries),
      "audio_url" to c.param("audio_from_qiniu")?.let { "http://${c.req.getHeader("Host")}/" + JsonParser.parseString(it).asJsonObject["key"].asString },
      "spent_time" to (c.param("spent_time")?.toLongOrNull() ?: 0), "created_at" to java.time.OffsetDateTime.now().withNano(0).toString())
    all.add(record)
    server.store.put(RECORDS, all.toString())
    return server.json(201, record)
  }

  private fun speechText(server: StandInServer, c: StandInServer.Call): MockResponse {
    val text = server.store.get("tles:${c.path}").toString()
    Regex("http://media\\.standin/([\\w.-]+\\.wav)").findAll(text).forEach { server.putFile("media/${it.groupValues[1]}", StudentHomeworkRoutes.wav(2.0)) }
    return server.json(200, JsonParser.parseString(text.replace("http://media.standin/", "http://${c.req.getHeader("Host")}/media/")))
  }
}
