package com.quanemex.osrsoracle.screen

/**
 * Acts on plugin-relevant lines from the chat pass: updates the slayer task, starts a farming
 * timer, marks a quest done. Each returns the messages that describe what it changed.
 */
class ChatActions(
    private val keys: Keys,
    private val data: () -> ChatData?,
    /** schedules a reminder: key, time, title, body */
    private val remind: (key: String, at: Long, title: String, body: String) -> Unit,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
  /** when the last slayer task was finished; a streak line soon after that patches its history entry */
  private var finishedAt = 0L

  fun on(e: ChatEntry): List<String> {
    // server messages only. A player line mentioning "You have completed your task" by name must
    // not close a task.
    if (e.sender != null || e.channel != null) return emptyList()
    val body = e.body.trim()
    return runCatching {
      when (e.kind) {
        "slayer" -> slayer(body, e.at)
        "farming" -> farming(body, e.at)
        "quest" -> quest(body)
        else -> emptyList()
      }
    }.getOrElse { emptyList() }   // any failure yields no messages
  }

  // ----- gating --------------------------------------------------------------------------

  /** Whether the plugin [id] may be updated from chat lines; on unless switched off. */
  private fun on(id: String) = keys.bool("plugin.$id.fromChat", default = true)

  // ----- slayer ----------------------------------------------------------------------------

  // Anchored on both ends.
  private val assigned = Regex(
      """^You're assigned to kill (?:the )?(.+?)(?: (?:in|on|south of|at) (?:the )?([^;]+?))?; only ([\d,]+) more to go\.?$""")
  private val streakSaid = Regex("""^You've completed (?:at least )?([\d,]+) (Wilderness )?tasks?(?: and received ([\d,]+) points?, giving you a total of ([\d,]+))?""")

  private fun slayer(b: String, at: Long): List<String> {
    if (!on("slayer")) return emptyList()

    assigned.find(b)?.let { m ->
      val heard = m.groupValues[1]
      val left = m.groupValues[3].replace(",", "").toInt()
      val (task, taskName) = slayerTask(heard)
          ?: return listOf("Slayer tracker: \"$heard\" is not a task it knows, so nothing was changed.")
      if (keys.string("plugin.slayer.task") == task) {
        // same task: only the count moves
        val was = keys.long("plugin.slayer.left")?.toInt()
        if (was == null || was != left) {
          keys.put(mapOf(
              "plugin.slayer.left" to left.toLong(),
              "plugin.slayer.amount" to maxOf(left, keys.long("plugin.slayer.amount")?.toInt() ?: 0).toLong()))
          return listOf("Slayer tracker: $left $taskName left${if (was != null) " (was $was)" else ""}.")
        }
        return emptyList()
      }
      val oldName = keys.string("plugin.slayer.taskName")
      keys.put(mapOf(
          "plugin.slayer.task" to task,
          "plugin.slayer.taskName" to taskName,
          "plugin.slayer.amount" to left.toLong(),
          "plugin.slayer.left" to left.toLong(),
          "plugin.slayer.location" to m.groupValues[2].ifBlank { null }))
      return listOf("Slayer tracker: task set to $left $taskName${if (oldName != null) " (was $oldName)" else ""}.")
    }

    if (b.startsWith("You have completed your task")) {
      val name = keys.string("plugin.slayer.taskName") ?: return emptyList()
      finish(at, points = 0, streak = null)
      return listOf("Slayer tracker: $name done; the task is cleared.")
    }

    streakSaid.find(b)?.let { sm ->
      val streak = sm.groupValues[1].replace(",", "").toLong()
      val wild = sm.groupValues[2].isNotEmpty()
      val pts = sm.groupValues[3].replace(",", "").toIntOrNull()
      val total = sm.groupValues[4].replace(",", "").toLongOrNull()
      if (keys.string("plugin.slayer.task") != null) {
        finish(at, pts ?: 0, streak.toInt())   // a task is in flight: close it with this line's numbers
      } else if (at - finishedAt < 5 * 60_000L && pts != null) {
        // the task was finished moments ago: its history entry gets this line's points and streak
        patchLast(points = pts, streak = streak.toInt())
      }
      keys.put(
          (if (wild) mapOf("plugin.slayer.streakWild" to streak) else mapOf("plugin.slayer.streak" to streak)) +
              (total?.let { mapOf("plugin.slayer.points" to it) } ?: emptyMap()))
      return listOf("Slayer tracker: streak $streak${total?.let { ", $it points" } ?: ""}.")
    }

    if (b.contains("superior foe has appeared")) {
      // counts superiors; the task itself is left as it is
      val n = (keys.long("plugin.slayer.superiors") ?: 0) + 1
      keys.put(mapOf("plugin.slayer.superiors" to n))
      return listOf("Slayer tracker: a superior appeared (${n} so far).")
    }
    return emptyList()
  }

  /** The task the game named: the exact name (case-insensitive, without a leading "the "), then
   *  the same after [stem], then a task whose name is a prefix of the heard one or the other way round. */
  private fun slayerTask(said: String): Pair<String, String>? {
    val tasks = data()?.slayerTasks ?: return null
    fun norm(s: String) = s.lowercase().removePrefix("the ").trim()
    val q = norm(said)
    fun stem(s: String) = s.trimEnd(*charArrayOf())
    tasks.firstOrNull { it.second.lowercase() == q }?.let { return it }
    tasks.firstOrNull { stem(it.second.lowercase()) == stem(q) }?.let { return it }
    return tasks.firstOrNull { t -> val n = t.second.lowercase(); q.startsWith(stem(n)) || n.startsWith(stem(q)) }
  }

  /**
   * Close the in-flight task into the history (newest first, 30 kept) and clear the task fields.
   */
  private fun finish(at: Long, points: Int, streak: Int?) {
    val task = keys.string("plugin.slayer.task") ?: return
    val master = keys.string("plugin.slayer.master")
    val streakNow = streak ?: ((keys.long("plugin.slayer.streak") ?: 0) + 1).toInt()
    val record = linkedMapOf(
        "task" to task,
        "name" to (keys.string("plugin.slayer.taskName") ?: task),
        "master" to (master ?: ""),
        "amount" to (keys.long("plugin.slayer.amount") ?: 0),
        "points" to points, "streak" to streakNow, "" to at,
    )
    val prior = Json.list(keys.string("plugin.slayer.history")).orEmpty()
    val put = mutableMapOf<String, Any?>(
        "plugin.slayer.history" to Json.write(listOf(record) + prior.take(29)),
    )
    // per-master counts of tasks done and points earned
    if (master != null) {
      put["plugin.slayer.done.$master"] = (keys.long("plugin.slayer.done.$master") ?: 0) + 1
      if (points > 0) put["plugin.slayer.earned.$master"] = (keys.long("plugin.slayer.earned.$master") ?: 0) + points
    }
    // clear the task fields
    for (f in listOf("task", "taskName", "master", "amount", "left", "location")) put["plugin.slayer.$f"] = null
    keys.put(put)
    finishedAt = at
  }

  /**
   * Give the newest history entry the [points] and [streak] of a streak line that arrived after
   * its task was already finished, and credit the points to that entry's master.
   */
  private fun patchLast(points: Int, streak: Int) {
    val history = Json.list(keys.string("plugin.slayer.history"))?.toMutableList() ?: return
    @Suppress("UNCHECKED_CAST")
    val last = (history.firstOrNull() as? Map<String, Any?>)?.toMutableMap() ?: return
    last["points"] = points; last["streak"] = streak
    history[0] = last
    val master = last["master"] as? String   // not master.toString(): that turns an absent master into "null"
    keys.put(mapOf("plugin.slayer.history" to Json.write(history)) +
        (if (!master.isNullOrEmpty() && points > 0)
            mapOf("plugin.slayer.earned.$master" to (keys.long("plugin.slayer.earned.$master") ?: 0) + points)
         else emptyMap()))
  }

  // ----- farming ---------------------------------------------------------------------------

  private val planted = Regex("""^You plant (?:an? |the |some |([\d,]+) )?(.+?) in the (.+?)\.?$""")

  /**
   * A "You plant ..." line starts a timer for the crop and patch it names.
   */
  private fun farming(b: String, at: Long): List<String> {
    fun singular(s: String) = s.removeSuffix("")

    if (!on("farming")) return emptyList()
    val m = planted.find(b) ?: return emptyList()
    val d = data() ?: return emptyList()
    val seed = m.groupValues[2].lowercase()
    val patchHeard = m.groupValues[3].lowercase().removeSuffix(".")
    // the exact patch name first, else the longest known patch name the heard one contains
    val kind = d.farmKinds.firstOrNull { it.patch.lowercase() == patchHeard }
        ?: d.farmKinds.filter { patchHeard.contains(it.patch.lowercase()) }.maxByOrNull { it.patch.length }
        ?: return listOf("Farming timers: \"$patchHeard\" is not a patch they know, so no timer was started.")
    // by seed name, then by a crop name the seed starts with, then by one it contains
    val candidates = d.farmCrops.filter { it.kind == kind.id }
    val crop = candidates.firstOrNull { it.seed?.lowercase() == seed || it.seed?.lowercase() == singular(seed) }
        ?: candidates.firstOrNull { singular(seed).startsWith(it.name.lowercase()) }
        ?: candidates.firstOrNull { seed.contains(it.name.lowercase()) }
        ?: return listOf("Farming timers: \"$seed\" is not a crop they know for the ${kind.patch}, so no timer was started.")

    val offset = keys.long("plugin.farming.offset")?.toInt() ?: 0
    val ready = FarmClock.ready(crop.cycle, crop.stages, at, offset)

    // Another planting of the same crop within 20 minutes joins the latest such run that has no
    // patch list, rather than starting a new run.
    val runs = Json.list(keys.string("plugin.farming.runs"))
        ?.mapNotNull { (it as? Map<String, Any?>)?.toMutableMap() }?.toMutableList() ?: mutableListOf()
    val sibling = runs.lastOrNull { r ->
      val patches = r["patches"]
      (patches == null || (patches as? List<*>)?.isEmpty() != false) &&
          r["crop"] == crop.id && at - ((r["planted"] as? Number)?.toLong() ?: 0) in 0L..20 * 60_000
    }
    val run: MutableMap<String, Any?>
    val planting: Int
    if (sibling != null) {
      run = sibling
      planting = ((run["count"] as? Number)?.toInt() ?: 1) + 1
      run["count"] = planting
      run["ready"] = maxOf((run["ready"] as Number).toLong(), ready)   // the run is ready when its slowest patch is
    } else {
      run = linkedMapOf<String, Any?>(
        "" to "${crop.kind}.$at",   // the run's id: crop kind and planting time
        "kind" to crop.kind, "crop" to crop.id, "label" to crop.name, "count" to 1,
        "planted" to at, "ready" to ready,
      )
      runs.add(run.toMutableMap()); planting = 1
    }
    keys.put(mapOf("plugin.farming.runs" to Json.write(runs)))

    val readyAt = (run["ready"] as Number).toLong()
    if (keys.bool("plugin.farming.notify", default = true) && readyAt > clock())
      remind("farming.${run[""]}", readyAt, "${crop.name}${if (crop.kind == "compost" || crop.kind == "big_compost") " is ready" else " is grown"}",
          "${if (planting == 1) "1 ${kind.patch}" else "$planting ${kind.patch}${if (kind.patch.endsWith("patch")) "" else ""}"} ready to harvest.")

    val mins = (readyAt - at + 59_999) / 60_000
    return listOf("Farming timers: ${crop.name} in the ${kind.patch}${if (planting > 1) " ($planting patches)" else ""}, grown in ${mins / 60}${"h %02dm.".format(mins % 60)}")
  }

  // ----- quests ----------------------------------------------------------------------------

  // The first form is unanchored at the start; both are anchored at the end.
  private val questDone = listOf(
      Regex("""you've completed a quest: (.+?)[.!]?$"""),
      Regex("""^You have completed (?:the )?(.+?) [Qq]uest[.!]?$"""),
  )

  private fun quest(b: String): List<String> {
    if (!on("quest")) return emptyList()
    val said = questDone.firstNotNullOfOrNull { it.find(b)?.groupValues?.get(1) } ?: return emptyList()
    val quests = data()?.quests ?: return emptyList()
    val q = quests.firstOrNull { questPlain(it.second) == questPlain(said) }
        ?: return listOf("Quest helper: \"$said\" is not a quest it knows.")
    if (keys.bool("plugin.quest.done.${q.first}", false)) return emptyList()
    val put = mutableMapOf<String, Any?>("plugin.quest.done.${q.first}" to true)
    if (keys.string("plugin.quest.follow") == q.first) {
      put["plugin.quest.follow"] = null; put["plugin.quest.followName"] = null; put["plugin.quest.followSteps"] = null
    }
    keys.put(put)
    return listOf("Quest helper: ${q.second} marked done.")
  }

  private fun questPlain(s: String) = s.lowercase().filter { it.isLetterOrDigit() }
}
