package ai.dalravex.companion.ui

import androidx.compose.runtime.MutableState

/**
 * A social read entry reads "key@time": the conversation known by that key (an agent id, npub or
 * pubkey) was read up to that time. A conversation has several keys, and each gets its own entry,
 * so whichever key a backend reports finds it.
 */
private fun socialReadEntry(key: String, cutoff: Long): String = "$key@$cutoff"

/**
 * Replaces the entries of these keys with the new cutoff. Blank keys are skipped.
 */
internal fun markSocialConversationRead(
    socialReadCutoffEntries: MutableState<List<String>>,
    entries: List<String>,
    cutoff: Long,
) {
    val keys = entries.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    if (keys.isEmpty()) return
    socialReadCutoffEntries.value = socialReadCutoffEntries.value.filterNot { entry ->
        keys.any { key -> entry.startsWith("$key@") }
    } + keys.map { key -> socialReadEntry(key, cutoff) }
}

/**
 * The latest read cutoff recorded for any of these keys, or null when none was read.
 */
internal fun List<String>.socialReadCutoff(keys: List<String>): Long? =
    keys.filter { it.isNotBlank() }.mapNotNull { key ->
        lastOrNull { it.startsWith("$key@") }?.removePrefix("$key@")?.toLongOrNull()
    }.maxOrNull()
