/*
 * Holds one query's HTTP status, results, cached flag and search time in milliseconds.
 */
package ai.dalravex.companion.runtime.local

internal data class WebSearchResponse(
    val query: String,
    val httpStatus: Int,
    val results: List<WebSearchResult>,
    val cached: Boolean,
    val searchedAtMs: Long,
)
