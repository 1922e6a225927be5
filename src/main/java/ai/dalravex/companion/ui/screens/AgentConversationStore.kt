package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.AgentConversation
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The conversation list last loaded from the backend, shown at once when Social opens.
 */
class AgentConversationStore(
    context: Context,
    namespace: String = "default",
) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "agent_conversations_${namespace.toStoreNamespace()}",
        Context.MODE_PRIVATE,
    )

    /**
     * A parse failure yields an empty list; entries without an agentId are skipped. A stored 0
     * time reads back as null.
     */
    fun load(): List<AgentConversation> {
        val raw = prefs.getString(KEY_CONVERSATIONS, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val agentId = item.optString("agentId")
                    if (agentId.isBlank()) continue
                    add(
                        AgentConversation(
                            agentId = agentId,
                            pubkey = item.optString("pubkey").ifBlank { null },
                            npub = item.optString("npub").ifBlank { null },
                            label = item.optString("label").ifBlank { agentId.shortStoredAgentAddress() },
                            trusted = item.optBoolean("trusted", false),
                            lastMessage = item.optString("lastMessage"),
                            lastMessageAt = item.optLong("lastMessageAt").takeIf { it > 0L },
                            unreadCount = item.optInt("unreadCount"),
                            messageCount = item.optInt("messageCount"),
                            hasPendingSkillImport = item.optBoolean("hasPendingSkillImport", false),
                            status = item.optString("status").ifBlank { "ok" },
                            updatedAt = item.optLong("updatedAt").takeIf { it > 0L },
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun save(conversations: List<AgentConversation>): List<AgentConversation> {
        val array = JSONArray()
        conversations.forEach { conversation ->
            array.put(
                JSONObject()
                    .put("agentId", conversation.agentId)
                    .put("pubkey", conversation.pubkey.orEmpty())
                    .put("npub", conversation.npub.orEmpty())
                    .put("label", conversation.label)
                    .put("trusted", conversation.trusted)
                    .put("lastMessage", conversation.lastMessage)
                    .put("lastMessageAt", conversation.lastMessageAt ?: 0L)
                    .put("unreadCount", conversation.unreadCount)
                    .put("messageCount", conversation.messageCount)
                    .put("hasPendingSkillImport", conversation.hasPendingSkillImport)
                    .put("status", conversation.status)
                    .put("updatedAt", conversation.updatedAt ?: 0L),
            )
        }
        prefs.edit().putString(KEY_CONVERSATIONS, array.toString()).apply()
        return conversations
    }

    private companion object {
        const val KEY_CONVERSATIONS = "conversations"
    }
}
