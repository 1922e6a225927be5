package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.NostrContact
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The trusted contacts last loaded from the backend, so Social can show them before the next
 * refresh answers.
 */
class AgentContactStore(
    context: Context,
    namespace: String = "default",
) {
    private val prefs = context.applicationContext.getSharedPreferences(
        "agent_contacts_${namespace.toStoreNamespace()}",
        Context.MODE_PRIVATE,
    )

    /**
     * A parse failure yields an empty list; entries without a pubkey are skipped.
     */
    fun load(): List<NostrContact> {
        val raw = prefs.getString(KEY_CONTACTS, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val pubkey = item.optString("pubkey")
                    if (pubkey.isBlank()) continue
                    add(
                        NostrContact(
                            id = item.optString("id").ifBlank { pubkey },
                            pubkey = pubkey,
                            npub = item.optString("npub"),
                            label = item.optString("label"),
                            relays = item.optJSONArray("relays").toStoredStringList(),
                            trusted = item.optBoolean("trusted", true),
                            createdAt = item.optLong("createdAt").takeIf { it > 0L },
                            updatedAt = item.optLong("updatedAt").takeIf { it > 0L },
                        ),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Replaces the stored list and returns what was given, so a caller can store and show in one
     * step.
     */
    fun save(contacts: List<NostrContact>): List<NostrContact> {
        val array = JSONArray()
        contacts.forEach { contact ->
            array.put(
                JSONObject()
                    .put("id", contact.id)
                    .put("pubkey", contact.pubkey)
                    .put("npub", contact.npub)
                    .put("label", contact.label)
                    .put("relays", JSONArray(contact.relays))
                    .put("trusted", contact.trusted)
                    .put("createdAt", contact.createdAt ?: 0L)
                    .put("updatedAt", contact.updatedAt ?: 0L),
            )
        }
        prefs.edit().putString(KEY_CONTACTS, array.toString()).apply()
        return contacts
    }

    private companion object {
        const val KEY_CONTACTS = "contacts"
    }
}
