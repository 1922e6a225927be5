package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.NostrInboxMessage
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The relay inbox last loaded from the backend, shown before the next refresh answers.
 */
class AgentInboxMessageStore(
    context: Context,
    namespace: String = "default",
) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "agent_inbox_messages_${namespace.toStoreNamespace()}",
        Context.MODE_PRIVATE,
    )

    /**
     * A parse failure yields an empty list; entries without an eventId are skipped.
     */
    fun load(): List<NostrInboxMessage> {
        val raw = prefs.getString(KEY_MESSAGES, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val eventId = item.optString("eventId")
                    if (eventId.isBlank()) continue
                    add(
                        NostrInboxMessage(
                            eventId = eventId,
                            fromPubkey = item.optString("fromPubkey"),
                            fromNpub = item.optString("fromNpub"),
                            fromLabel = item.optString("fromLabel").ifBlank { null },
                            trustedContact = item.optBoolean("trustedContact", false),
                            createdAt = item.optLong("createdAt").takeIf { it > 0L },
                            text = item.optString("text"),
                            pendingImportId = item.optString("pendingImportId").ifBlank { null },
                            ok = item.optBoolean("ok", true),
                            error = item.optString("error").ifBlank { null },
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun save(messages: List<NostrInboxMessage>): List<NostrInboxMessage> {
        val array = JSONArray()
        messages.forEach { message ->
            array.put(
                JSONObject()
                    .put("eventId", message.eventId)
                    .put("fromPubkey", message.fromPubkey)
                    .put("fromNpub", message.fromNpub)
                    .put("fromLabel", message.fromLabel.orEmpty())
                    .put("trustedContact", message.trustedContact)
                    .put("createdAt", message.createdAt ?: 0L)
                    .put("text", message.text)
                    .put("pendingImportId", message.pendingImportId.orEmpty())
                    .put("ok", message.ok)
                    .put("error", message.error.orEmpty()),
            )
        }
        prefs.edit().putString(KEY_MESSAGES, array.toString()).apply()
        return messages
    }

    private companion object {
        const val KEY_MESSAGES = "messages"
    }
}
