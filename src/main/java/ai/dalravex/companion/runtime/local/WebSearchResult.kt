/*
 * Holds one result's title and URL, plus a snippet that callers may omit.
 */
package ai.dalravex.companion.runtime.local

internal data class WebSearchResult(
    val title: String,
    val url: String,
    val snippet: String = "",
)
