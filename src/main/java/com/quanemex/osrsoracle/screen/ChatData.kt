/*
 * Loads slayer tasks, farming kinds and crops, and quests from three bundled JSON assets into one
 * holder. A caller passes a text-reading function to loader, whose first call runs parse once.
 * Every later call returns that same result, including null after a failure. parse fetches each
 * array through rows, which tolerates missing structure, then casts each field strictly.
 */
package com.quanemex.osrsoracle.screen

/** Game databases for the chat transports we surface — slayer tasks, farming kinds/crops, quests. */
class ChatData(
  val slayerTasks: List<Pair<String, String>>,        // (id, displayed name)
  val farmKinds: List<FarmKind>,
  val farmCrops: List<FarmCrop>,
  val quests: List<Pair<String, String>>,              // (id, displayed name)
) {
  class FarmKind(val id: String, val patch: String)
  class FarmCrop(val id: String, val name: String, val kind: String, val cycle: Int, val stages: Int,
                 val seed: String?)

  companion object {
    /** A loader that reads the bundled `assets/{slayer,farming,quests}` JSON (parsed once, on first
     *  call) via [read]; yields null when parsing failed. */
    fun loader(read: (String) -> String): () -> ChatData? {
      // done separates "not yet parsed" from "parsed to null", so a failed parse is never retried.
      var done = false
      var cached: ChatData? = null
      return {
        if (!done) {
          done = true
          // Any read error or bad cast in parse becomes null here.
          cached = runCatching { parse(read) }.getOrNull()
        }
        cached
      }
    }

    fun parse(read: (String) -> String): ChatData {
      val slayer = Json.read(read("assets/slayer/slayer.json"))
      val farm = Json.read(read("assets/farming/farming.json"))
      val quests = Json.read(read("assets/quests/quests.json"))
      return ChatData(
        slayerTasks = rows(slayer, "tasks").map { it["id"] as String to it["name"] as String },
        farmKinds = rows(farm, "kinds").map { FarmKind(it["id"] as String, it["patch"] as String) },
        farmCrops = rows(farm, "crops").map {
          FarmCrop(it["id"] as String, it["name"] as String, it["kind"] as String,
            (it["cycle"] as Number).toInt(), (it["stages"] as Number).toInt(), it["seed"] as? String)
        },
        quests = rows(quests, "quests").map { it["id"] as String to it["name"] as String },
      )
    }

    /**
     * A non-map document, a missing key or a non-list value gives an empty list, and non-map
     * elements are dropped, so [{...}, 3] keeps one row.
     */
    private fun rows(doc: Any?, key: String): List<Map<*, *>> =
      (((doc as? Map<*, *>)?.get(key) as? List<*>) ?: emptyList<Any?>()).filterIsInstance<Map<*, *>>()
  }
}
