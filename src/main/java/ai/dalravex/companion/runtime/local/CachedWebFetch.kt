/*
 * Holds the extracted parts of a fetched web page and renders them as a labelled plain-text block.
 * In that block, description, headings and readable text go through takeForTool with limits of
 * 300, 180 and 6500. At most eight headings are listed, and a blank title shows as "Untitled".
 */
package ai.dalravex.companion.runtime.local

internal data class CachedWebFetch(
    val url: String,
    val host: String,
    val httpStatus: Int,
    val contentType: String,
    val title: String,
    val description: String,
    val headings: List<String>,
    val text: String,
    val fetchedAtMs: Long,
) {
    fun render(cached: Boolean): String {
        return buildString {
            appendLine("URL: $url")
            appendLine("Host: $host")
            appendLine("HTTP: $httpStatus")
            appendLine("Content-Type: $contentType")
            // Only this line depends on the cached argument; all other output comes from the
            // stored fields.
            appendLine("Cached: ${if (cached) "yes" else "no"}")
            appendLine("Title: ${title.ifBlank { "Untitled" }}")
            if (description.isNotBlank()) appendLine("Description: ${description.takeForTool(300)}")
            if (headings.isNotEmpty()) {
                appendLine("Headings:")
                headings.take(8).forEach { appendLine("- ${it.takeForTool(180)}") }
            }
            appendLine("")
            appendLine("Readable text:")
            appendLine(text.takeForTool(6500))
            appendLine("")
            appendLine("Suggested follow-ups:")
            appendLine("- Summarize the page.")
            appendLine("- Extract todos, claims, decisions, or dates.")
            append("- Save as resource memory if this link should be reused later.")
        }.trim()
    }
}
