/*
 * Converts runtime contacts, conversations and inbox records into the screen's AgentPeer and
 * AgentMessageItem models and matches them by agent key (agent id, npub or pubkey). Address
 * fallbacks prefer npub over pubkey, and long addresses are shortened for labels.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.AgentConversation
import ai.dalravex.companion.runtime.AgentConversationMessage
import ai.dalravex.companion.runtime.NostrContact
import ai.dalravex.companion.runtime.NostrInboxMessage
import org.json.JSONArray

/**
 * A blank npub falls back to pubkey, so the npub is used whenever one is set.
 */
fun NostrContact.agentAddress(): String = npub.ifBlank { pubkey }

fun NostrContact.toAgentPeer(): AgentPeer {
    return AgentPeer(
        agentId = agentAddress(),
        label = label.ifBlank { agentAddress().shortAgentAddress() },
        pubkey = pubkey,
        npub = npub,
        trusted = trusted
    )
}

fun NostrContact.matchesAgentKey(key: String): Boolean {
    // A blank key never matches, even when npub or pubkey is blank too.
    return key.isNotBlank() && (key == npub || key == pubkey)
}

fun NostrContact.agentKeys(): List<String> {
    // Keys are trimmed, blanks dropped and duplicates removed, so an id equal to the npub yields
    // one key.
    return listOf(id, npub, pubkey)
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
}

fun AgentConversation.matchesAgentKey(key: String): Boolean {
    return key.isNotBlank() && (key == agentId || key == npub || key == pubkey)
}

fun AgentConversation.agentKeys(): List<String> {
    // Null npub or pubkey is skipped before trimming; the first occurrence keeps its place.
    return listOf(agentId, npub, pubkey)
        .filterNotNull()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
}

fun AgentConversation.toAgentPeer(): AgentPeer {
    return AgentPeer(
        agentId = agentId,
        label = label.ifBlank { agentId.shortAgentAddress() },
        pubkey = pubkey,
        npub = npub,
        trusted = trusted
    )
}

fun AgentConversationMessage.matchesAgentKey(key: String): Boolean {
    return key.isNotBlank() && (key == agentId || key == npub || key == pubkey)
}

/**
 * Inbox messages are always incoming, and trust comes from the record's ok flag.
 */
fun NostrInboxMessage.toAgentMessageItem(): AgentMessageItem {
    return AgentMessageItem(
        id = eventId,
        agentId = fromNpub.ifBlank { fromPubkey },
        fromLabel = fromLabel ?: fromNpub.ifBlank { fromPubkey }.shortAgentAddress(),
        text = text,
        createdAt = createdAt,
        outgoing = false,
        pendingImportId = pendingImportId,
        trusted = ok,
        trustError = error
    )
}

fun AgentConversationMessage.toAgentMessageItem(peer: AgentPeer?): AgentMessageItem {
    // A blank agentId falls back to npub, then pubkey, then the peer's agentId, else an empty
    // string.
    val resolvedAgentId = agentId.ifBlank { npub ?: pubkey ?: peer?.agentId.orEmpty() }
    // Only direction exactly "outgoing" counts as outgoing; any status but "failed", null
    // included, counts as trusted.
    return AgentMessageItem(
        id = id,
        agentId = resolvedAgentId,
        fromLabel = label ?: peer?.label ?: resolvedAgentId.shortAgentAddress(),
        text = text,
        createdAt = createdAt,
        outgoing = direction == "outgoing",
        pendingImportId = pendingImportId,
        trusted = status != "failed",
        trustError = error
    )
}

// Replaces this agent's messages with the incoming ones (deduplicated by id, newest first);
// messages of other agents are kept in front.
fun replaceAgentMessages(
    agentId: String,
    current: List<AgentConversationMessage>,
    incoming: List<AgentConversationMessage>
): List<AgentConversationMessage> {
    val withoutAgent = current.filterNot { it.matchesAgentKey(agentId) }
    // Blank-agentId messages are claimed for this agent; associateBy keeps the last message per
    // id, and null createdAt sorts as 0, so undated messages go last.
    val nextMessages = incoming
        .filter { it.matchesAgentKey(agentId) || it.agentId.isBlank() }
        .map { message -> if (message.agentId.isBlank()) message.copy(agentId = agentId) else message }
        .associateBy { it.id }
        .values
        .sortedByDescending { it.createdAt ?: 0L }
    return withoutAgent + nextMessages
}

// An outgoing message matches a local one with the same text unless it is more than
// five minutes older than it.
fun AgentConversationMessage.matchesLocalMessage(local: AgentMessageItem): Boolean {
    // For a local message at 600000 ms, a same-text copy at 200000 fails; one at 400000 or 900000
    // matches.
    return direction == "outgoing" &&
        text == local.text &&
        (
            local.createdAt == null ||
                createdAt == null ||
                kotlin.math.abs(createdAt - local.createdAt) <= 5 * 60_000L ||
                createdAt >= local.createdAt
            )
}

fun String.shortAgentAddress(): String {
    // A 30-character address becomes its first 12 and last 6 characters around "...", 21 in all.
    return if (length <= 22) this else "${take(12)}...${takeLast(6)}"
}

internal fun JSONArray?.toStoredStringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val value = optString(index)
            // Blank entries are skipped; the rest keep their array order.
            if (value.isNotBlank()) add(value)
        }
    }
}

internal fun String.shortStoredAgentAddress(): String = shortAgentAddress()

internal fun String.toStoreNamespace(): String {
    // Each character outside a-z, 0-9, underscore and hyphen becomes an underscore, so "My Agent!"
    // gives "my_agent_"; only empty input gives "default".
    return lowercase().replace(Regex("[^a-z0-9_-]"), "_").ifBlank { "default" }
}
