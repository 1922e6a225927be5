/*
 * Stores outgoing agent messages as one JSON array string in SharedPreferences, with a separate
 * preferences file per namespace. save filters, dedupes, sorts newest first and caps the list
 * before writing, and returns the list it kept. load parses that array back into AgentMessageItem
 * values marked outgoing. A stored string that fails to parse gives an empty list rather than an
 * exception.
 */
package ai.dalravex.companion.ui.screens

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class AgentSentMessageStore(
    context: Context,
    namespace: String = "default",
) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "agent_sent_messages_${namespace.toStoreNamespace()}",
        Context.MODE_PRIVATE,
    )

    fun load(): List<AgentMessageItem> {
        val raw = prefs.getString(KEY_MESSAGES, null).orEmpty()
        if (raw.isBlank()) {
            return emptyList()
        }
        // If any part of the parse throws, the whole result is an empty list, not a partial one.
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    // An entry with a blank or missing id gets a positional one, so the entry at
                    // index 3 becomes "sent_3".
                    val id = item.optString("id").ifBlank { "sent_$index" }
                    val agentKey = item.optString("agentKey")
                    val agentLabel = item.optString("agentLabel").ifBlank {
                        agentKey.shortStoredAgentAddress()
                    }
                    // save writes 0 for a null createdAt, and takeIf turns 0 or less back into
                    // null, so a missing time survives the round trip.
                    add(
                        AgentMessageItem(
                            id = id,
                            agentId = agentKey,
                            fromLabel = agentLabel,
                            text = item.optString("text"),
                            createdAt = item.optLong("createdAt").takeIf { it > 0L },
                            outgoing = true,
                            trusted = true,
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun save(messages: List<AgentMessageItem>): List<AgentMessageItem> {
        // distinctBy keeps the first message in input order for each id. Messages with a null
        // createdAt sort as 0, so when more than 200 remain, they are the first to be cut.
        val outgoing = messages
            .filter { it.outgoing && it.agentId.isNotBlank() && it.text.isNotBlank() }
            .distinctBy { it.id }
            .sortedByDescending { it.createdAt ?: 0L }
            .take(MAX_STORED_SENT_MESSAGES)
        val array = JSONArray()
        outgoing.forEach { message ->
            array.put(
                JSONObject()
                    .put("id", message.id)
                    .put("agentKey", message.agentId)
                    .put("agentLabel", message.fromLabel)
                    .put("text", message.text)
                    .put("createdAt", message.createdAt ?: 0L),
            )
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after save sees the new list.
        prefs.edit().putString(KEY_MESSAGES, array.toString()).apply()
        return outgoing
    }

    private companion object {
        const val KEY_MESSAGES = "messages"
        const val MAX_STORED_SENT_MESSAGES = 200
    }
}
