// Stand-in server routes of the teacher job question cart (see StandInServer.JobRoutes).
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * The question store (tpub.json's `tpub:question_boxes` plus tcart.json's `tcart:question_boxes`): the cart's boxes by
 * `question[id][]`, or the boxes of a schoolbook narrowed by `question[knowledge_id]` and
 * `courseware[id]`, a page at a time; a question's similar list without the `without_id[]` the cart holds already; the
 * coursewares of the supplementary books (`textbook_id[]`) from `tcart:/v3/teachers/coursewares`.
 */
object TeacherCartRoutes : StandInServer.JobRoutes {
  private const val BOXES = "/v3/teachers/storehouse/question_boxes"

  override fun route(server: StandInServer, c: StandInServer.Call, user: String?): okhttp3.mockwebserver.MockResponse? = when {
    c.method != "GET" -> null
    c.path == BOXES && ids(c, "question[id][]").isNotEmpty() -> server.json(200, array(boxes(server).filter { it["id"].asString in ids(c, "question[id][]") }))
    c.path == BOXES -> server.page(c, boxes(server).filter { box -> matches(box, c) })
    c.path.startsWith("$BOXES/") && c.path.endsWith("/similar_list") -> (server.store.get(c.path) as? JsonArray)?.let { list ->
      server.json(200, array(list.map { it.asJsonObject }.filter { it["id"].asString !in ids(c, "without_id[]") })) }
    c.path == "/v3/teachers/coursewares" && ids(c, "textbook_id[]").isNotEmpty() ->
      server.json(200, array(rows(server, "tcart:/v3/teachers/coursewares").filter { it["textbook_id"].asString in ids(c, "textbook_id[]") }))
    else -> null
  }

  private fun ids(c: StandInServer.Call, name: String) = c.query.filter { it.first == name }.map { it.second }

  private fun rows(server: StandInServer, key: String) = (server.store.get(key) as? JsonArray)?.map { it.asJsonObject } ?: emptyList()

  fun boxes(server: StandInServer) = rows(server, "tpub:question_boxes") + rows(server, "tcart:question_boxes")

  private fun array(rows: List<JsonObject>) = JsonArray().also { a -> rows.forEach(a::add) }

  /** A box of the schoolbook asked for, with one of the knowledge points and of the courseware asked for (when asked). */
  private fun matches(box: JsonObject, c: StandInServer.Call): Boolean {
    fun field(name: String) = box[name]?.asJsonArray?.map { it.asString } ?: emptyList()
    val knowledges = ids(c, "question[knowledge_id]")
    return box["schoolbook_id"]?.asString == c.param("textbook[schoolbook_id]") &&
      (knowledges.isEmpty() || field("knowledge_ids").any { it in knowledges }) &&
      (c.param("courseware[id]") == null || c.param("courseware[id]") in field("courseware_ids"))
  }
}
