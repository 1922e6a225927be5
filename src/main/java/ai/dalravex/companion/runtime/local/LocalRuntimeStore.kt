/*
 * Persists local agent runs, archived session ids, a capped text log and a set of feature toggles
 * in one private SharedPreferences file, and converts runs to and from JSON for that storage. Runs
 * are kept as a single JSON array string. Each read parses the whole array. Each change loads it,
 * edits the list, re-sorts it newest first by updatedAt, trims it to the cap and writes it back.
 * Every public method of the store does its preference access under one lock, so these
 * read-modify-write cycles do not interleave within one instance. The top-level converters fill
 * defaults for missing or blank fields, so partial records still load.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RunArtifact
import ai.dalravex.companion.runtime.RunProgressEvent
import ai.dalravex.companion.runtime.RunTokenUsage
import ai.dalravex.companion.runtime.RunUiMetrics
import ai.dalravex.companion.runtime.RuntimeRunState
import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the application context is retained, so passing an Activity does not keep it reachable
 * through the store.
 */
internal class LocalRuntimeStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("local_app_runtime", Context.MODE_PRIVATE)
    /**
     * One monitor guards every read-modify-write on prefs. It is per instance, so two stores on
     * the same file do not exclude each other.
     */
    private val lock = Any()

    /**
     * Same lookup as loadRunsLocked: a missing key or malformed JSON yields an empty list rather
     * than an error.
     */
    fun loadRuns(): List<LocalRuntimeRun> = synchronized(lock) {
        prefs.getString(KEY_RUNS, null)?.let { raw ->
            parseRuns(raw) ?: emptyList()
        }.orEmpty()
    }

    /**
     * Upserts: any stored run with the same runId is dropped and the new one is placed first
     * before sorting, and the stable sort keeps it ahead of runs with an equal updatedAt. With 200
     * runs stored and a new id, the 201-entry list is sorted and the last one by updatedAt falls
     * off, which is the new run itself if its updatedAt is the oldest.
     */
    fun saveRun(run: LocalRuntimeRun) {
        synchronized(lock) {
            val runs = loadRunsLocked()
                .filterNot { it.runId == run.runId }
                .let { listOf(run) + it }
                .sortedByDescending { it.updatedAt }
                .take(MAX_RUNS)
            saveRunsLocked(runs)
        }
    }

    /**
     * Returns null and writes nothing when runId is absent. transform runs while the lock is held.
     * Its result replaces the entry in place, then the list is re-sorted and capped, so a changed
     * updatedAt moves the run.
     */
    fun updateRun(runId: String, transform: (LocalRuntimeRun) -> LocalRuntimeRun): LocalRuntimeRun? = synchronized(lock) {
        val runs = loadRunsLocked()
        val current = runs.firstOrNull { it.runId == runId } ?: return@synchronized null
        val updated = transform(current)
        saveRunsLocked(runs.map { if (it.runId == runId) updated else it }.sortedByDescending { it.updatedAt }.take(MAX_RUNS))
        updated
    }

    /**
     * Parses the full stored array on every call; nothing is cached between calls.
     */
    fun run(runId: String): LocalRuntimeRun? = synchronized(lock) {
        loadRunsLocked().firstOrNull { it.runId == runId }
    }

    /**
     * Blank or whitespace-only ids are rejected. Returns true only when the id was not already
     * archived, though the set is written back either way. Archiving hides runs from visibleRuns
     * but keeps them stored.
     */
    fun archiveSession(sessionId: String): Boolean = synchronized(lock) {
        val normalized = sessionId.trim()
        if (normalized.isBlank()) return@synchronized false
        // The set returned by getStringSet must not be modified, so a copy is edited and stored.
        val archived = archivedSessionsLocked().toMutableSet()
        val added = archived.add(normalized)
        prefs.edit().putStringSet(KEY_ARCHIVED_SESSIONS, archived).apply()
        added
    }

    /**
     * Matches the trimmed id against both sessionId and runId, so one call removes a whole session
     * or a single run. The result reports only whether runs were removed: clearing an archive
     * entry alone still returns false.
     */
    fun deleteSession(sessionId: String): Boolean = synchronized(lock) {
        val normalized = sessionId.trim()
        val runs = loadRunsLocked()
        val remaining = runs.filterNot { it.sessionId == normalized || it.runId == normalized }
        val removed = remaining.size != runs.size
        if (removed) {
            saveRunsLocked(remaining)
        }
        val archived = archivedSessionsLocked().toMutableSet()
        if (archived.remove(normalized)) {
            prefs.edit().putStringSet(KEY_ARCHIVED_SESSIONS, archived).apply()
        }
        removed
    }

    /**
     * Runs whose sessionId is in the archived set are omitted. A runId is hidden only through its
     * sessionId, which equals the runId when the stored sessionId was blank.
     */
    fun visibleRuns(): List<LocalRuntimeRun> = synchronized(lock) {
        val archived = archivedSessionsLocked()
        loadRunsLocked()
            .filterNot { it.sessionId in archived }
            .sortedByDescending { it.updatedAt }
    }

    /**
     * Each entry is prefixed with a local timestamp from isoLikeNow. The cap counts stored lines:
     * a line containing newlines is split on reload and blank lines are dropped, so one call can
     * take several of the 300 slots. The whole log is rewritten on every append.
     */
    fun appendLog(line: String) {
        synchronized(lock) {
            val stamped = "[${isoLikeNow()}] $line"
            val lines = (loadLogLinesLocked() + stamped).takeLast(MAX_LOG_LINES)
            prefs.edit().putString(KEY_LOG, lines.joinToString("\n")).apply()
        }
    }

    fun logText(): String = synchronized(lock) {
        loadLogLinesLocked().joinToString("\n")
    }

    /**
     * Every toggle in this store reads as true until it has been set.
     */
    fun useCompactAccessibilitySnapshot(): Boolean = synchronized(lock) {
        prefs.getBoolean(KEY_COMPACT_ACCESSIBILITY_SNAPSHOT, true)
    }

    fun setUseCompactAccessibilitySnapshot(enabled: Boolean) {
        synchronized(lock) {
            prefs.edit().putBoolean(KEY_COMPACT_ACCESSIBILITY_SNAPSHOT, enabled).apply()
        }
    }

    fun allowAppLocalControlTools(): Boolean = synchronized(lock) {
        prefs.getBoolean(KEY_ALLOW_APP_LOCAL_CONTROL_TOOLS, true)
    }

    fun setAllowAppLocalControlTools(enabled: Boolean) {
        synchronized(lock) {
            prefs.edit().putBoolean(KEY_ALLOW_APP_LOCAL_CONTROL_TOOLS, enabled).apply()
        }
    }

    fun allowScreenContentTools(): Boolean = synchronized(lock) {
        prefs.getBoolean(KEY_ALLOW_SCREEN_CONTENT_TOOLS, true)
    }

    fun setAllowScreenContentTools(enabled: Boolean) {
        synchronized(lock) {
            prefs.edit().putBoolean(KEY_ALLOW_SCREEN_CONTENT_TOOLS, enabled).apply()
        }
        // The screenshot cache is cleared after the lock is released, and only when the setting is
        // turned off; enabling it leaves the cache untouched.
        if (!enabled) {
            DalraVexAccessibilityService.clearScreenshotCache(appContext)
        }
    }

    fun allowAppLocalMemoryTools(): Boolean = synchronized(lock) {
        prefs.getBoolean(KEY_ALLOW_APP_LOCAL_MEMORY_TOOLS, true)
    }

    fun setAllowAppLocalMemoryTools(enabled: Boolean) {
        synchronized(lock) {
            prefs.edit().putBoolean(KEY_ALLOW_APP_LOCAL_MEMORY_TOOLS, enabled).apply()
        }
    }

    fun exposePlanTool(): Boolean = synchronized(lock) {
        prefs.getBoolean(KEY_EXPOSE_PLAN_TOOL, true)
    }

    fun setExposePlanTool(enabled: Boolean) {
        synchronized(lock) {
            prefs.edit().putBoolean(KEY_EXPOSE_PLAN_TOOL, enabled).apply()
        }
    }

    fun exposeAdbDirectTools(): Boolean = synchronized(lock) {
        prefs.getBoolean(KEY_EXPOSE_ADB_DIRECT_TOOLS, true)
    }

    fun setExposeAdbDirectTools(enabled: Boolean) {
        synchronized(lock) {
            prefs.edit().putBoolean(KEY_EXPOSE_ADB_DIRECT_TOOLS, enabled).apply()
        }
    }

    fun exposeAndroidIntentActions(): Boolean = synchronized(lock) {
        prefs.getBoolean(KEY_EXPOSE_ANDROID_INTENT_ACTIONS, true)
    }

    fun setExposeAndroidIntentActions(enabled: Boolean) {
        synchronized(lock) {
            prefs.edit().putBoolean(KEY_EXPOSE_ANDROID_INTENT_ACTIONS, enabled).apply()
        }
    }

    fun useAdbActionAcceleration(): Boolean = synchronized(lock) {
        prefs.getBoolean(KEY_USE_ADB_ACTION_ACCELERATION, true)
    }

    fun setUseAdbActionAcceleration(enabled: Boolean) {
        synchronized(lock) {
            prefs.edit().putBoolean(KEY_USE_ADB_ACTION_ACCELERATION, enabled).apply()
        }
    }

    // The *Locked helpers expect the caller to hold `lock`.
    private fun loadRunsLocked(): List<LocalRuntimeRun> {
        // parseRuns already returns an empty list on failure, so the other empty case is an absent
        // key.
        prefs.getString(KEY_RUNS, null)?.let { raw ->
            parseRuns(raw)?.let { return it }
        }
        return emptyList()
    }

    private fun saveRunsLocked(runs: List<LocalRuntimeRun>) {
        // Each save serializes the whole list. apply() updates the in-memory preferences at once
        // and writes to disk asynchronously, so a following read in this process sees the new
        // value.
        prefs.edit().putString(KEY_RUNS, runs.toRunsJsonArray().toString()).apply()
    }

    /**
     * Returns the stored set itself; callers copy it before editing.
     */
    private fun archivedSessionsLocked(): Set<String> = prefs.getStringSet(KEY_ARCHIVED_SESSIONS, emptySet()).orEmpty()

    /**
     * Blank lines are filtered, so an empty or missing log yields an empty list rather than one
     * empty string.
     */
    private fun loadLogLinesLocked(): List<String> = prefs.getString(KEY_LOG, "")
        .orEmpty()
        .lineSequence()
        .filter { it.isNotBlank() }
        .toList()

    private companion object {
        const val KEY_RUNS = "runs"
        const val KEY_ARCHIVED_SESSIONS = "archived_sessions"
        const val KEY_LOG = "log"
        const val KEY_COMPACT_ACCESSIBILITY_SNAPSHOT = "compact_accessibility_snapshot"
        const val KEY_ALLOW_APP_LOCAL_CONTROL_TOOLS = "allow_app_local_control_tools"
        const val KEY_ALLOW_SCREEN_CONTENT_TOOLS = "allow_screen_content_tools"
        const val KEY_ALLOW_APP_LOCAL_MEMORY_TOOLS = "allow_app_local_memory_tools"
        const val KEY_EXPOSE_PLAN_TOOL = "expose_plan_tool"
        const val KEY_EXPOSE_ADB_DIRECT_TOOLS = "expose_adb_direct_tools"
        const val KEY_EXPOSE_ANDROID_INTENT_ACTIONS = "expose_android_intent_actions"
        const val KEY_USE_ADB_ACTION_ACCELERATION = "use_adb_action_acceleration"
        // Both caps are enforced on save, update or append, not on read; a longer stored array
        // loads in full until the next write.
        const val MAX_RUNS = 200
        const val MAX_LOG_LINES = 300
    }
}

/**
 * Skips entries that are not objects or that toLocalRuntimeRun rejects. Any exception inside,
 * including a malformed top-level string, discards the whole list and returns empty.
 */
internal fun parseRuns(raw: String): List<LocalRuntimeRun> {
  return runCatching {
    val array = JSONArray(raw)
    buildList {
      for (index in 0 until array.length()) {
        val json = array.optJSONObject(index) ?: continue
        json.toLocalRuntimeRun()?.let { add(it) }
      }
    }
  }.getOrDefault(emptyList())
}

/**
 * Returns null when runId is blank. Missing fields get defaults: sessionId becomes runId, prompt
 * and userText fall back to each other, and a non-positive startedAt or updatedAt becomes the
 * current time, so such a run sorts as newest on that load.
 */
private fun JSONObject.toLocalRuntimeRun(): LocalRuntimeRun? {
  val runId = optString("runId")
  if (runId.isBlank()) return null
  return LocalRuntimeRun(
    runId = runId,
    sessionId = optString("sessionId").ifBlank { runId },
    state = optString("state").toRuntimeRunState(),
    message = optString("message").ifBlank { "Local run" },
    result = optString("result").ifBlank { null },
    prompt = optString("prompt").ifBlank { optString("userText") },
    userText = optString("userText").ifBlank { optString("prompt") },
    agentText = optString("agentText").ifBlank { null },
    attachments = optJSONArray("attachments").toIntentAttachments(),
    startedAt = optLong("startedAt").takeIf { it > 0 } ?: System.currentTimeMillis(),
    updatedAt = optLong("updatedAt").takeIf { it > 0 } ?: System.currentTimeMillis(),
    runtimeMs = optLong("runtimeMs").takeIf { it > 0 },
    tokenUsage = optJSONObject("tokenUsage")?.toRunTokenUsage(),
    uiMetrics = optJSONObject("uiMetrics")?.toRunUiMetrics(),
    artifact = optJSONObject("artifact")?.toRunArtifact(),
    events = optJSONArray("events").toRunProgressEvents(),
  )
}

internal fun List<LocalRuntimeRun>.toRunsJsonArray(): JSONArray {
  return JSONArray().apply {
    this@toRunsJsonArray.forEach { run -> put(run.toJson()) }
  }
}

/**
 * Android's JSONObject.put removes a key when given null, so null fields are absent in storage and
 * read back through the blank or absent defaults. state is written by enum name for
 * toRuntimeRunState.
 */
private fun LocalRuntimeRun.toJson(): JSONObject {
  return JSONObject()
    .put("runId", runId)
    .put("sessionId", sessionId)
    .put("state", state.name)
    .put("message", message)
    .put("result", result)
    .put("prompt", prompt)
    .put("userText", userText)
    .put("agentText", agentText)
    .put("attachments", attachments.toAttachmentsJsonArray())
    .put("startedAt", startedAt)
    .put("updatedAt", updatedAt)
    .put("runtimeMs", runtimeMs)
    .put("tokenUsage", tokenUsage?.toJson())
    .put("uiMetrics", uiMetrics?.toJson())
    .put("artifact", artifact?.toJson())
    .put("events", events.toProgressEventsJsonArray())
}

/**
 * title falls back to fileName and then to a fixed label. contentMarkdown falls back to a content
 * key.
 */
private fun JSONObject.toRunArtifact(): RunArtifact {
  return RunArtifact(
    id = optString("id").ifBlank { "artifact" },
    title = optString("title").ifBlank { optString("fileName").ifBlank { "DalraVex Artifact" } },
    type = optString("type").ifBlank { "Markdown" },
    contentMarkdown = optString("contentMarkdown").ifBlank { optString("content") },
    fileName = optString("fileName").ifBlank { null },
    mimeType = optString("mimeType").ifBlank { null },
  )
}

private fun RunArtifact.toJson(): JSONObject {
  return JSONObject()
    .put("id", id)
    .put("title", title)
    .put("type", type)
    .put("contentMarkdown", contentMarkdown)
    .put("fileName", fileName)
    .put("mimeType", mimeType)
}

/**
 * Written in list order; toIntentAttachments derives its default ids and names from position.
 */
private fun List<IntentAttachment>.toAttachmentsJsonArray(): JSONArray {
  return JSONArray().apply {
    this@toAttachmentsJsonArray.forEach { attachment ->
      put(
        JSONObject()
          .put("id", attachment.id)
          .put("type", attachment.type)
          .put("mimeType", attachment.mimeType)
          .put("displayName", attachment.displayName)
          .put("sizeBytes", attachment.sizeBytes)
          .put("localPath", attachment.localPath)
          .put("serverId", attachment.serverId)
          .put("serverPath", attachment.serverPath)
          .put("downloadUrl", attachment.downloadUrl),
      )
    }
  }
}

/**
 * Defaults use the array position, which also counts skipped non-object entries. For example, an
 * entry at index 2 with no id or displayName becomes attachment_2 and Attachment 3. A sizeBytes of
 * zero or less becomes null.
 */
private fun JSONArray?.toIntentAttachments(): List<IntentAttachment> {
  if (this == null) return emptyList()
  return buildList {
    for (index in 0 until length()) {
      val json = optJSONObject(index) ?: continue
      add(
        IntentAttachment(
          id = json.optString("id").ifBlank { "attachment_$index" },
          type = json.optString("type").ifBlank { "image" },
          mimeType = json.optString("mimeType").ifBlank { "application/octet-stream" },
          displayName = json.optString("displayName").ifBlank { "Attachment ${index + 1}" },
          sizeBytes = json.optLong("sizeBytes").takeIf { it > 0 },
          localPath = json.optString("localPath").ifBlank { null },
          serverId = json.optString("serverId").ifBlank { null },
          serverPath = json.optString("serverPath").ifBlank { null },
          downloadUrl = json.optString("downloadUrl").ifBlank { null },
        ),
      )
    }
  }
}

/**
 * Null counts are omitted, and optionalStoredLong reads that back as null instead of zero.
 */
private fun RunTokenUsage.toJson(): JSONObject {
  return JSONObject()
    .put("requestCount", requestCount)
    .put("inputTokens", inputTokens)
    .put("outputTokens", outputTokens)
    .put("totalTokens", totalTokens)
    .put("cachedTokens", cachedTokens)
    .put("reasoningTokens", reasoningTokens)
    .put("estimatedCost", estimatedCost)
    .put("estimatedCostUsd", estimatedCostUsd)
}

/**
 * Every key written here is read by toRunUiMetrics under the same name, so a new metric needs both
 * sides.
 */
private fun RunUiMetrics.toJson(): JSONObject {
  return JSONObject()
    .put("schemaVersion", schemaVersion)
    .put("routeMode", routeMode)
    .put("planToolEnabled", planToolEnabled)
    .put("adbDirectToolsEnabled", adbDirectToolsEnabled)
    .put("adbActionAccelerationEnabled", adbActionAccelerationEnabled)
    .put("androidIntentActionsEnabled", androidIntentActionsEnabled)
    .put("uiToolCalls", uiToolCalls)
    .put("uiDispatches", uiDispatches)
    .put("failedUiDispatches", failedUiDispatches)
    .put("planCalls", planCalls)
    .put("planCompleted", planCompleted)
    .put("planPaused", planPaused)
    .put("planBlocked", planBlocked)
    .put("planStepsExecuted", planStepsExecuted)
    .put("observationCalls", observationCalls)
    .put("ocrCalls", ocrCalls)
    .put("screenshotCalls", screenshotCalls)
    .put("goalReviewCount", goalReviewCount)
    .put("recoveryCount", recoveryCount)
    .put("fastPathAttempted", fastPathAttempted)
    .put("fastPathFallbackCount", fastPathFallbackCount)
    .put("adbDispatches", adbDispatches)
    .put("accessibilityDispatches", accessibilityDispatches)
    .put("androidApiDispatches", androidApiDispatches)
    .put("ocrCoordinateDispatches", ocrCoordinateDispatches)
    .put("uncertainDispatches", uncertainDispatches)
    .put("dedicatedPostconditions", dedicatedPostconditions)
    .put("legacyUiResultCount", legacyUiResultCount)
    .put("effectVerificationCount", effectVerificationCount)
    .put("effectVerificationChanged", effectVerificationChanged)
    .put("effectVerificationUnconfirmed", effectVerificationUnconfirmed)
}

/**
 * Absent counts read as 0 and schemaVersion as 1. The four enabled flags use
 * optionalStoredBoolean, so a record written without them stays null rather than false.
 */
private fun JSONObject.toRunUiMetrics(): RunUiMetrics {
  return RunUiMetrics(
    schemaVersion = optInt("schemaVersion", 1),
    routeMode = optString("routeMode").ifBlank { "plain_agent" },
    planToolEnabled = optionalStoredBoolean("planToolEnabled"),
    adbDirectToolsEnabled = optionalStoredBoolean("adbDirectToolsEnabled"),
    adbActionAccelerationEnabled = optionalStoredBoolean("adbActionAccelerationEnabled"),
    androidIntentActionsEnabled = optionalStoredBoolean("androidIntentActionsEnabled"),
    uiToolCalls = optInt("uiToolCalls"),
    uiDispatches = optInt("uiDispatches"),
    failedUiDispatches = optInt("failedUiDispatches"),
    planCalls = optInt("planCalls"),
    planCompleted = optInt("planCompleted"),
    planPaused = optInt("planPaused"),
    planBlocked = optInt("planBlocked"),
    planStepsExecuted = optInt("planStepsExecuted"),
    observationCalls = optInt("observationCalls"),
    ocrCalls = optInt("ocrCalls"),
    screenshotCalls = optInt("screenshotCalls"),
    goalReviewCount = optInt("goalReviewCount"),
    recoveryCount = optInt("recoveryCount"),
    fastPathAttempted = optBoolean("fastPathAttempted"),
    fastPathFallbackCount = optInt("fastPathFallbackCount"),
    adbDispatches = optInt("adbDispatches"),
    accessibilityDispatches = optInt("accessibilityDispatches"),
    androidApiDispatches = optInt("androidApiDispatches"),
    ocrCoordinateDispatches = optInt("ocrCoordinateDispatches"),
    uncertainDispatches = optInt("uncertainDispatches"),
    dedicatedPostconditions = optInt("dedicatedPostconditions"),
    legacyUiResultCount = optInt("legacyUiResultCount"),
    effectVerificationCount = optInt("effectVerificationCount"),
    effectVerificationChanged = optInt("effectVerificationChanged"),
    effectVerificationUnconfirmed = optInt("effectVerificationUnconfirmed"),
  )
}

/**
 * estimatedCost is kept as text and estimatedCostUsd as a number. Each is read independently, and
 * either may be null.
 */
private fun JSONObject.toRunTokenUsage(): RunTokenUsage {
  return RunTokenUsage(
    requestCount = optionalStoredLong("requestCount"),
    inputTokens = optionalStoredLong("inputTokens"),
    outputTokens = optionalStoredLong("outputTokens"),
    totalTokens = optionalStoredLong("totalTokens"),
    cachedTokens = optionalStoredLong("cachedTokens"),
    reasoningTokens = optionalStoredLong("reasoningTokens"),
    estimatedCost = optString("estimatedCost").ifBlank { null },
    estimatedCostUsd = optionalStoredDouble("estimatedCostUsd"),
  )
}

/**
 * Null only when the key is absent or JSON null. A present but non-numeric value passes has and
 * comes back from optLong as 0.
 */
private fun JSONObject.optionalStoredLong(name: String): Long? {
  return if (has(name) && !isNull(name)) optLong(name) else null
}

private fun JSONObject.optionalStoredDouble(name: String): Double? {
  if (!has(name) || isNull(name)) return null
  val value = optDouble(name)
  // optDouble returns NaN for a non-numeric value; reject that and infinities.
  return value.takeIf { it.isFinite() }
}

/**
 * A present value that is neither a boolean nor a true or false string reads as false, not null.
 */
private fun JSONObject.optionalStoredBoolean(name: String): Boolean? {
  return if (has(name) && !isNull(name)) optBoolean(name) else null
}

/**
 * A null at is dropped by put. toRunProgressEvents also maps non-positive values to null.
 */
private fun List<RunProgressEvent>.toProgressEventsJsonArray(): JSONArray {
  return JSONArray().apply {
    this@toProgressEventsJsonArray.forEach { event ->
      put(
        JSONObject()
          .put("type", event.type)
          .put("label", event.label)
          .put("detail", event.detail)
          .put("at", event.at),
      )
    }
  }
}

/**
 * Non-object entries are skipped. A missing type or label gets a fixed default, and detail stays
 * null when blank.
 */
private fun JSONArray?.toRunProgressEvents(): List<RunProgressEvent> {
  if (this == null) return emptyList()
  return buildList {
    for (index in 0 until length()) {
      val json = optJSONObject(index) ?: continue
      add(
        RunProgressEvent(
          type = json.optString("type").ifBlank { "event" },
          label = json.optString("label").ifBlank { "Event" },
          detail = json.optString("detail").ifBlank { null },
          at = json.optLong("at").takeIf { it > 0 },
        ),
      )
    }
  }
}

/**
 * valueOf is case-sensitive and matches the enum name written by toJson. Blank or unrecognized
 * text maps to Unknown.
 */
private fun String.toRuntimeRunState(): RuntimeRunState {
  return runCatching { RuntimeRunState.valueOf(this) }.getOrDefault(RuntimeRunState.Unknown)
}

/**
 * A new formatter is made per call, since SimpleDateFormat is not thread-safe. It uses the
 * device's default time zone, and Z gives an offset without a colon such as +0100, so the result
 * is only ISO-like. Locale.US keeps the digits ASCII.
 */
internal fun isoLikeNow(): String {
  return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(Date())
}
