/*
 * Pairs a web search response with the time, in milliseconds, when it expires.
 */
package ai.dalravex.companion.runtime.local

private data class CachedWebSearch(
    val response: WebSearchResponse,
    val expiresAtMs: Long,
)
