package ai.dalravex.companion.runtime.local

import org.json.JSONArray

/**
 * A null array gives an empty list; entries are trimmed and blank ones dropped.
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until this@toStringList.length()) {
            this@toStringList.optString(index)
                .trim()
                .takeIf { it.isNotBlank() }
                ?.let(::add)
        }
    }
}

private fun String.cleanMemoryText(): String =
    trim().replace(Regex("\\s+"), " ").take(10_000)

/**
 * Output can exceed limit by three: 200 characters become 183 with the ellipsis.
 */
private fun String.compactForMemoryLine(limit: Int = 180): String =
    trim().replace(Regex("\\s+"), " ").let { value ->
        if (value.length <= limit) {
            value
        } else {
            "${value.take(limit)}..."
        }
    }
