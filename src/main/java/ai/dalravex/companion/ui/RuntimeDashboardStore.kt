/*
 * Saves the runtime dashboard state as one JSON string per backend in private shared preferences.
 * save writes checks and capabilities as JSON arrays, stores enums by name and turns null text
 * into empty strings. load reads the string back through the extension parsers, turning blank
 * strings into null or a default. A missing or unreadable entry gives a fresh
 * RuntimeDashboardUiState instead of an error.
 */
package ai.dalravex.companion.ui

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class RuntimeDashboardStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("runtime_dashboard", Context.MODE_PRIVATE)

    fun load(backendKey: String): RuntimeDashboardUiState {
        // A missing key becomes an empty string, so the blank check below covers both an absent
        // entry and an empty one.
        val raw = prefs.getString(stateKey(backendKey), null).orEmpty()
        if (raw.isBlank()) return RuntimeDashboardUiState()
        // Any JSON or conversion exception is caught and gives the default state, so corrupt
        // stored data never reaches the caller.
        return runCatching {
            val json = JSONObject(raw)
            // An absent or unrecognised status becomes Unknown, and that status then chooses the
            // fallback message and checks below.
            val status = json.optString("status").toRuntimeStatus()
            RuntimeDashboardUiState(
                status = status,
                message = json.optString("message").ifBlank { defaultMessage(status) },
                stage = json.optString("stage").takeIf { it.isNotBlank() },
                checks = json.optJSONArray("checks").toRuntimeHealthChecks().ifEmpty { defaultRuntimeHealthChecks(status) },
                capabilities = json.optJSONArray("capabilities").toRuntimeCapabilities(),
                false
            )
        }.getOrDefault(RuntimeDashboardUiState())
    }

    fun save(state: RuntimeDashboardUiState, backendKey: String) {
        val checks = JSONArray()
        state.checks.forEach { check ->
            checks.put(
                JSONObject()
                    .put("id", check.id)
                    .put("label", check.label)
                    .put("state", check.state.name)
                    .put("detail", check.detail.orEmpty())
            )
        }

        val capabilities = JSONArray()
        state.capabilities.forEach { capability ->
            capabilities.put(
                JSONObject()
                    .put("id", capability.id)
                    .put("label", capability.label)
                    .put("state", capability.state.name)
                    .put("detail", capability.detail.orEmpty())
                    .put("setupAction", capability.setupAction.orEmpty())
                    .put("category", capability.category.name)
                    .put("risk", capability.risk.name)
                    .put("requiresUserConfirmation", capability.requiresUserConfirmation)
                    .put("permissions", JSONArray(capability.permissions))
                    .put("toolIds", JSONArray(capability.toolIds))
            )
        }

        // apply writes asynchronously, and stateKey gives each backend its own entry, so saves for
        // different backends don't overwrite each other.
        prefs.edit()
            .putString(
                stateKey(backendKey),
                JSONObject()
                    .put("status", state.status.name)
                    .put("message", state.message)
                    .put("stage", state.stage.orEmpty())
                    .put("checks", checks)
                    .put("capabilities", capabilities)
                    .toString()
            )
            .apply()
    }

    private companion object {
        const val KEY_STATE = "state"

        /**
         * The key is trimmed and a blank one maps to default, so " prod " gives state:prod, while
         * "" and "  " both give state:default.
         */
        fun stateKey(backendKey: String): String = "state:${backendKey.trim().ifBlank { "default" }}"
    }
}
