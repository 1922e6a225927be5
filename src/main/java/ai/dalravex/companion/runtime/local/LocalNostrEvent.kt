/*
 * Holds a single signed Nostr-style event parsed from or written to JSON, with snake_case
 * "created_at" on the wire. Signature checking recomputes the id from the event fields and then
 * hands id, pubkey and sig to LocalNostrKeyPair.verify. Recipient matching reads "p" tags.
 */
package ai.dalravex.companion.runtime.local

import org.json.JSONArray
import org.json.JSONObject

data class LocalNostrEvent(
    val id: String,
    val pubkey: String,
    val createdAt: Long,
    val kind: Int,
    val tags: List<List<String>>,
    val content: String,
    val sig: String
) {
    /**
     * Recomputed on every access, never cached.
     */
    val computedEventId: String
        get() = LocalNostrEventHash.eventId(pubkey, createdAt, kind, tags, content)

    /**
     * The length checks come first, so malformed events never reach hashing or signature
     * verification. Hex values are lowercased before verify.
     */
    fun hasValidSignature(): Boolean =
        id.length == 64 &&
            pubkey.length == 64 &&
            sig.length == 128 &&
            id.equals(computedEventId, ignoreCase = true) &&
            LocalNostrKeyPair.verify(id.lowercase(), pubkey.lowercase(), sig.lowercase())

    /**
     * The tag value is normalized but the argument is compared as given, so the caller must pass
     * the key in the form normalizePublicKey returns.
     */
    fun targets(pubkey: String): Boolean = tags.any { tag ->
        tag.size >= 2 && tag[0] == "p" && LocalNostrKey.normalizePublicKey(tag[1]) == pubkey
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("pubkey", pubkey)
        .put("created_at", createdAt)
        .put("kind", kind)
        .put("tags", JSONArray(tags.map { tag -> JSONArray(tag) }))
        .put("content", content)
        .put("sig", sig)

    companion object {
        // Non-array tag entries are dropped, and non-string tag items become strings through
        // optString. Missing fields default to "" or 0.
        fun fromJson(obj: JSONObject): LocalNostrEvent? {
            val tags = obj.optJSONArray("tags")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    val item = array.optJSONArray(index) ?: return@mapNotNull null
                    (0 until item.length()).map { itemIndex -> item.optString(itemIndex) }
                }
            }.orEmpty()
            val event = LocalNostrEvent(
                id = obj.optString("id").lowercase(),
                pubkey = obj.optString("pubkey").lowercase(),
                createdAt = obj.optLong("created_at"),
                kind = obj.optInt("kind"),
                tags = tags,
                content = obj.optString("content"),
                sig = obj.optString("sig").lowercase()
            )
            // Rejects only a blank id or pubkey. Lengths and signature are not checked here, so
            // call hasValidSignature before trusting the event.
            return event.takeIf { it.id.isNotBlank() && it.pubkey.isNotBlank() }
        }
    }
}
