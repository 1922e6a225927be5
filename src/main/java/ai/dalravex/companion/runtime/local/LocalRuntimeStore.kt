package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import android.content.Context

class LocalRuntimeStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("local_app_runtime", Context.MODE_PRIVATE)
    /**
     * Guards every read-modify-write of these prefs. Two unguarded saves could each read the same
     * list, and the later one would drop the other's change.
     */
    private val lock = Any()

    fun loadRuns(): List<LocalRuntimeRun> = synchronized(lock) {
        // Stored JSON that can't be parsed reads as an empty list, and the next save overwrites
        // it.
        prefs.getString(KEY_RUNS, null)?.let { raw ->
            parseRuns(raw) ?: emptyList()
        }.orEmpty()
    }

    fun saveRun(run: LocalRuntimeRun) {
        synchronized(lock) {
            // The existing entry with this runId is replaced. The stable sort keeps the new run
            // first on tied updatedAt, and the list keeps the newest 200 by updatedAt.
            val runs = loadRunsLocked()
                .filterNot { it.runId == run.runId }
                .let { listOf(run) + it }
                .sortedByDescending { it.updatedAt }
                .take(MAX_RUNS)
            saveRunsLocked(runs)
        }
    }

    /**
     * Returns null and writes nothing when runId is unknown. The transform runs while the lock is
     * held, so a slow transform blocks every other store call.
     */
    fun updateRun(runId: String, transform: (LocalRuntimeRun) -> LocalRuntimeRun): LocalRuntimeRun? = synchronized(lock) {
        val runs = loadRunsLocked()
        val current = runs.firstOrNull { it.runId == runId } ?: return@synchronized null
        val updated = transform(current)
        saveRunsLocked(runs.map { if (it.runId == runId) updated else it }.sortedByDescending { it.updatedAt }.take(MAX_RUNS))
        updated
    }

    fun run(runId: String): LocalRuntimeRun? = synchronized(lock) {
        loadRunsLocked().firstOrNull { it.runId == runId }
    }

    fun archiveSession(sessionId: String): Boolean = synchronized(lock) {
        val normalized = sessionId.trim()
        if (normalized.isBlank()) return@synchronized false
        // Copied because the set returned by getStringSet must not be modified in place. It is
        // rewritten even if the id was already archived.
        val archived = archivedSessionsLocked().toMutableSet()
        val added = archived.add(normalized)
        prefs.edit().putStringSet(KEY_ARCHIVED_SESSIONS, archived).apply()
        added
    }

    fun deleteSession(sessionId: String): Boolean = synchronized(lock) {
        val normalized = sessionId.trim()
        val runs = loadRunsLocked()
        // The id matches either a session or a single run. The result reports only removed runs,
        // not archive removal.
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

    fun visibleRuns(): List<LocalRuntimeRun> = synchronized(lock) {
        val archived = archivedSessionsLocked()
        // Runs whose sessionId is archived stay stored, only hidden.
        loadRunsLocked()
            .filterNot { it.sessionId in archived }
            .sortedByDescending { it.updatedAt }
    }

    fun appendLog(line: String) {
        synchronized(lock) {
            val stamped = "[${isoLikeNow()}] $line"
            // Keeps the last 300 lines. A line containing newlines is split on reload, and blank
            // lines are dropped.
            val lines = (loadLogLinesLocked() + stamped).takeLast(MAX_LOG_LINES)
            prefs.edit().putString(KEY_LOG, lines.joinToString("\n")).apply()
        }
    }

    fun logText(): String = synchronized(lock) {
        loadLogLinesLocked().joinToString("\n")
    }

    fun useCompactAccessibilitySnapshot(): Boolean = synchronized(lock) {
        // Every flag defaults to true until it is first set.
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
        if (!enabled) {
            // Runs after the flag is saved and outside the lock, and only on disable, so captured
            // screenshots don't outlive the permission.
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
        prefs.getString(KEY_RUNS, null)?.let { raw ->
            parseRuns(raw)?.let { return it }
        }
        return emptyList()
    }

    private fun saveRunsLocked(runs: List<LocalRuntimeRun>) {
        prefs.edit().putString(KEY_RUNS, toRunsJsonArray(runs).toString()).apply()
    }

    private fun archivedSessionsLocked(): Set<String> = prefs.getStringSet(KEY_ARCHIVED_SESSIONS, emptySet()).orEmpty()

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
        const val MAX_RUNS = 200
        const val MAX_LOG_LINES = 300
    }
}
