/*
 * Turns stored JSON and enum names back into runtime dashboard models and accepts missing, blank
 * or unknown values. Each enum parser wraps valueOf and falls back to a fixed constant instead of
 * throwing. The list parsers skip entries that aren't objects, fill blank ids and labels from the
 * entry's index, and use those enum parsers for each field. defaultMessage supplies the text when
 * no message was stored.
 */
@file:JvmName("RuntimeDashboardStoreKt")

package ai.dalravex.companion.ui

import ai.dalravex.companion.runtime.RuntimeCapability
import ai.dalravex.companion.runtime.RuntimeCapabilityCategory
import ai.dalravex.companion.runtime.RuntimeCapabilityRisk
import ai.dalravex.companion.runtime.RuntimeCapabilityState
import ai.dalravex.companion.runtime.RuntimeHealthCheck
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.model.RuntimeConnectionStatus
import org.json.JSONArray
import org.json.JSONObject

internal fun String.toRuntimeStatus(): RuntimeConnectionStatus {
    // valueOf needs an exact name match and throws for anything else, including an empty string,
    // so all of those map to Unknown.
    return runCatching { RuntimeConnectionStatus.valueOf(this) }.getOrDefault(RuntimeConnectionStatus.Unknown)
}

private fun String.toRuntimeHealthCheckState(): RuntimeHealthCheckState {
    return runCatching { RuntimeHealthCheckState.valueOf(this) }.getOrDefault(RuntimeHealthCheckState.Unknown)
}

private fun String.toRuntimeCapabilityState(): RuntimeCapabilityState {
    return runCatching { RuntimeCapabilityState.valueOf(this) }.getOrDefault(RuntimeCapabilityState.Unknown)
}

private fun String.toRuntimeCapabilityCategory(): RuntimeCapabilityCategory {
    // Unlike the state parsers, an unrecognised category becomes System rather than an Unknown
    // value.
    return runCatching { RuntimeCapabilityCategory.valueOf(this) }.getOrDefault(RuntimeCapabilityCategory.System)
}

private fun String.toRuntimeCapabilityRisk(): RuntimeCapabilityRisk {
    // An unrecognised or missing risk defaults to Low.
    return runCatching { RuntimeCapabilityRisk.valueOf(this) }.getOrDefault(RuntimeCapabilityRisk.Low)
}

internal fun defaultMessage(status: RuntimeConnectionStatus): String {
    // This when is an expression with no else branch, so it must cover every status; a new status
    // won't compile until it gets a message here.
    return when (status) {
        RuntimeConnectionStatus.Connected -> "Runtime is connected."
        RuntimeConnectionStatus.Disconnected -> "Runtime is disconnected."
        RuntimeConnectionStatus.Unknown -> "Runtime has not been checked yet."
    }
}

internal fun JSONArray?.toRuntimeHealthChecks(): List<RuntimeHealthCheck> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            // An entry that isn't a JSON object is dropped, but the index still moves on, so
            // default numbering can have gaps: a missing id and label at index 2 give check_2 and
            // Check 3.
            val item = optJSONObject(index) ?: continue
            add(
                RuntimeHealthCheck(
                    id = item.optString("id").ifBlank { "check_$index" },
                    label = item.optString("label").ifBlank { "Check ${index + 1}" },
                    state = item.optString("state").toRuntimeHealthCheckState(),
                    detail = item.optString("detail").takeIf { it.isNotBlank() }
                )
            )
        }
    }
}

internal fun JSONArray?.toRuntimeCapabilities(): List<RuntimeCapability> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            // Uses the same index-based fallbacks as health checks; requiresUserConfirmation
            // defaults to false, and both string arrays go through toStringList.
            add(
                RuntimeCapability(
                    id = item.optString("id").ifBlank { "capability_$index" },
                    label = item.optString("label").ifBlank { "Capability ${index + 1}" },
                    state = item.optString("state").toRuntimeCapabilityState(),
                    detail = item.optString("detail").takeIf { it.isNotBlank() },
                    setupAction = item.optString("setupAction").takeIf { it.isNotBlank() },
                    category = item.optString("category").toRuntimeCapabilityCategory(),
                    risk = item.optString("risk").toRuntimeCapabilityRisk(),
                    requiresUserConfirmation = item.optBoolean("requiresUserConfirmation", false),
                    permissions = item.optJSONArray("permissions").toStringList(),
                    toolIds = item.optJSONArray("toolIds").toStringList()
                )
            )
        }
    }
}

private fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            // Each element is trimmed and blank ones are dropped, so [" a ", ""] becomes ["a"].
            optString(index).trim().takeIf { it.isNotBlank() }?.let(::add)
        }
    }
}
