package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File

/**
 * The stand-in server's data: keys (request paths) → JSON objects or lists, seeded from every `*.json` file in the data
 * folder (each file is one JSON object `{ "<key>": <value>, ... }`).
 *
 * A path resolves to the value stored under it; else to the element with that `id` of the list its parent path resolves
 * to; else to the field of that name of the object its parent resolves to. So `/v3/x/clazzes/7/groups` finds a
 * `groups` list stored under that key, or inside element 7 of a list stored under `/v3/x/clazzes`.
 * Writes follow REST: POST to a list appends a new object with a fresh `id`; POST to a missing path whose parent is
 * an object (an action such as `/homework_infos/5/publish`) merges into the parent; POST elsewhere starts a new list.
 * PUT/PATCH merge form params into the object (or into the parent object for an action path); DELETE removes.
 * Declare an empty collection as `[]` so a POST creates into it.
 */
class JsonStore(dataDir: File) {
  private val data = LinkedHashMap<String, JsonElement>()
  private var nextId = 10_000L

  init {
    val files = dataDir.listFiles { f -> f.name.endsWith(".json") } ?: error("no seed data folder: ${dataDir.absolutePath}")
    files.sortedBy { it.name }.forEach { f ->
      JsonParser.parseString(f.readText()).asJsonObject.entrySet().forEach { (k, v) -> data[k] = v }
    }
  }

  /** A deep copy of what [key] resolves to, or null. */
  @Synchronized fun get(key: String): JsonElement? = resolve(key)?.value?.deepCopy()

  /** Puts (or replaces) the JSON text under [key]; tests use it to add data, e.g. a paid subscription. */
  @Synchronized fun put(key: String, json: String) { data[key] = JsonParser.parseString(json) }

  /** The first object of the list at [listKey] whose [field] equals [value]. */
  @Synchronized fun find(listKey: String, field: String, value: String): JsonObject? =
    (resolve(listKey)?.value as? JsonArray)?.map { it as? JsonObject }?.firstOrNull { it?.get(field)?.takeIf { f -> f.isJsonPrimitive }?.asString == value }?.deepCopy()

  /** Applies a POST/PUT/PATCH/DELETE with form [params]; returns the status and the resulting JSON (null → 404). */
  @Synchronized fun write(method: String, key: String, params: List<Pair<String, String>>): Pair<Int, JsonElement>? {
    val slot = resolve(key)
    val parent = resolve(key.substringBeforeLast('/', ""))?.value as? JsonObject
    val body = JsonObject().also { o -> params.forEach { (k, v) -> putParam(o, k, v) } }
    return when (method) {
      "DELETE" -> when (val v = slot?.value) {
        null -> null
        is JsonArray -> 200 to v.also { it.asList().removeIf { e -> params.any { (k, x) -> matches(e, k, x) } } }
        else -> { remove(slot, key); 200 to ((slot.owner as? JsonObject) ?: v) }
      }
      "POST" -> when (val v = slot?.value) {
        is JsonArray -> 201 to create(body).also { v.add(it) }
        is JsonObject -> 200 to merge(v, body)
        else -> if (parent != null) 200 to merge(parent, body)
                else 201 to create(body).also { o -> data[key] = JsonArray().also { it.add(o) } }
      }
      else -> ((slot?.value as? JsonObject) ?: parent)?.let { 200 to merge(it, body) }
    }?.let { (code, v) -> code to v.deepCopy() }
  }

  private class Slot(val value: JsonElement, val owner: JsonElement?, val name: String)

  private fun resolve(key: String): Slot? {
    data[key]?.let { return Slot(it, null, key) }
    if (!key.contains('/')) return null
    val name = key.substringAfterLast('/')
    return when (val owner = resolve(key.substringBeforeLast('/'))?.value) {
      is JsonArray -> owner.firstOrNull { (it as? JsonObject)?.get("id")?.asString == name }?.let { Slot(it, owner, name) }
      is JsonObject -> owner.get(name)?.let { Slot(it, owner, name) }
      else -> null
    }
  }

  private fun remove(slot: Slot, key: String) {
    when (val owner = slot.owner) {
      is JsonArray -> owner.remove(slot.value)
      is JsonObject -> owner.remove(slot.name)
      else -> data.remove(key)
    }
  }

  /** A DELETE param `question_ids=1,2` (or `question_ids[]=1`) picks the list elements whose `question_id` is 1 or 2. */
  private fun matches(e: JsonElement, name: String, value: String): Boolean =
    (e as? JsonObject)?.get(name.removeSuffix("[]").removeSuffix("s"))?.takeIf { it.isJsonPrimitive }?.asString in value.split(',')

  private fun create(body: JsonObject): JsonObject = body.also { it.addProperty("id", nextId++) }

  /** Merges [from] into [into]; a string value takes the type of the value it replaces (boolean "1"/"0", number). */
  private fun merge(into: JsonObject, from: JsonObject): JsonObject {
    for ((k, v) in from.entrySet()) {
      if (k == "id") continue
      val old = into.get(k)
      into.add(k, when {
        old is JsonObject && v is JsonObject -> merge(old, v)
        old is JsonPrimitive && old.isBoolean && v is JsonPrimitive -> JsonPrimitive(v.asString == "1" || v.asString == "true")
        old is JsonPrimitive && old.isNumber && v is JsonPrimitive && v.asString.toBigDecimalOrNull() != null ->
          JsonPrimitive(v.asString.toBigDecimal())
        else -> v
      })
    }
    return into
  }

  companion object {
    /** Puts a form param with a nested name (`a[b][c]`, `a[]`, `a[][b]`) into [root] as Rails reads it. */
    fun putParam(root: JsonObject, name: String, value: String) {
      val head = name.substringBefore('[')
      val rest = name.substring(head.length)
      when {
        rest.isEmpty() -> root.addProperty(head, value)
        rest == "[]" -> listAt(root, head).add(value)
        rest.startsWith("[]") -> {
          val list = listAt(root, head)
          val child = rest.substring(2)
          val childKey = child.removePrefix("[").substringBefore(']')
          val last = list.lastOrNull() as? JsonObject
          val target = if (last != null && !last.has(childKey)) last else JsonObject().also { list.add(it) }
          putParam(target, child.removePrefix("[").replaceFirst("]", ""), value)
        }
        else -> {
          val obj = root.get(head) as? JsonObject ?: JsonObject().also { root.add(head, it) }
          putParam(obj, rest.removePrefix("[").replaceFirst("]", ""), value)
        }
      }
    }

    private fun listAt(root: JsonObject, name: String): JsonArray =
      root.get(name) as? JsonArray ?: JsonArray().also { root.add(name, it) }
  }
}
