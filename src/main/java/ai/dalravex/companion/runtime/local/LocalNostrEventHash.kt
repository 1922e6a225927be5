package ai.dalravex.companion.runtime.local

object LocalNostrEventHash {
    // Event id is the SHA-256 of the serialized array [0, pubkey, created_at, kind, tags, content].
    fun eventId(
        pubkey: String,
        createdAt: Long,
        kind: Int,
        tags: List<List<String>>,
        content: String,
    ): String {
        // Pubkey is lowercased and nothing adds spaces, so the bytes are exact; any change in
        // case, spacing or escaping yields a different id.
        val payload =
            "[0," +
                pubkey.lowercase().nostrJsonString() + "," +
                "$createdAt,$kind," +
                tags.joinToString(prefix = "[", postfix = "]", separator = ",") { tag ->
                    tag.joinToString(prefix = "[", postfix = "]", separator = ",") { value ->
                        value.nostrJsonString()
                    }
                } + "," +
                content.nostrJsonString() +
                "]"
        return payload.toByteArray(Charsets.UTF_8).sha256().toHex()
    }
}

/**
 * A JSON string literal escaped exactly as NIP-01 prescribes for the id serialization: only line
 * break, double quote, backslash, carriage return, tab, backspace and form feed are escaped; every
 * other character is kept verbatim.
 */
private fun String.nostrJsonString(): String = buildString {
    append('"')
    for (char in this@nostrJsonString) {
        when (char) {
            '\n' -> append("\\n")
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            else -> append(char)
        }
    }
    append('"')
}
