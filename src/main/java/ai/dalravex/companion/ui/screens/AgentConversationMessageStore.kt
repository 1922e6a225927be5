package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.AgentConversationMessage
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The conversation messages last loaded from the backend, for every agent, so an opened chat
 * shows its history before the next refresh answers.
 */
class AgentConversationMessageStore(
    context: Context,
    namespace: String = "default",
) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "agent_conversation_messages_${namespace.toStoreNamespace()}",
        Context.MODE_PRIVATE,
    )

    /**
     * A parse failure yields an empty list; entries without an id are skipped. Blank optional
     * fields and 0 times read back as null.
     */
    fun load(): List<AgentConversationMessage> {
        val raw = prefs.getString(KEY_MESSAGES, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id")
                    if (id.isBlank()) continue
                    add(
                        AgentConversationMessage(
                            id = id,
                            agentId = item.optString("agentId"),
                            pubkey = item.optString("pubkey").ifBlank { null },
                            npub = item.optString("npub").ifBlank { null },
                            label = item.optString("label").ifBlank { null },
                            direction = item.optString("direction").ifBlank { "incoming" },
                            text = item.optString("text"),
                            createdAt = item.optLong("createdAt").takeIf { it > 0L },
                            remoteCreatedAt = item.optLong("remoteCreatedAt").takeIf { it > 0L },
                            updatedAt = item.optLong("updatedAt").takeIf { it > 0L },
                            status = item.optString("status").ifBlank { "received" },
                            read = item.optBoolean("read", false),
                            eventId = item.optString("eventId").ifBlank { null },
                            pendingImportId = item.optString("pendingImportId").ifBlank { null },
                            envelopeType = item.optString("envelopeType").ifBlank { null },
                            error = item.optString("error").ifBlank { null },
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Keeps the newest MAX_STORED_MESSAGES (a null time as oldest) and returns what was written.
     */
    fun save(messages: List<AgentConversationMessage>): List<AgentConversationMessage> {
        val kept = messages
            .sortedByDescending { it.createdAt ?: 0L }
            .take(MAX_STORED_MESSAGES)
        val array = JSONArray()
        kept.forEach { message ->
            array.put(
                JSONObject()
                    .put("id", message.id)
                    .put("agentId", message.agentId)
                    .put("pubkey", message.pubkey.orEmpty())
                    .put("npub", message.npub.orEmpty())
                    .put("label", message.label.orEmpty())
                    .put("direction", message.direction)
                    .put("text", message.text)
                    .put("createdAt", message.createdAt ?: 0L)
                    .put("remoteCreatedAt", message.remoteCreatedAt ?: 0L)
                    .put("updatedAt", message.updatedAt ?: 0L)
                    .put("status", message.status)
                    .put("read", message.read)
                    .put("eventId", message.eventId.orEmpty())
                    .put("pendingImportId", message.pendingImportId.orEmpty())
                    .put("envelopeType", message.envelopeType.orEmpty())
                    .put("error", message.error.orEmpty()),
            )
        }
        prefs.edit().putString(KEY_MESSAGES, array.toString()).apply()
        return kept
    }

    private companion object {
        const val KEY_MESSAGES = "messages"
        const val MAX_STORED_MESSAGES = 500
    }
}
