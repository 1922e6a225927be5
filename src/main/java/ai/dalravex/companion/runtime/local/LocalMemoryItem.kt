/*
 * Public copy of a stored memory entry that listVisibleEntries returns, leaving out tool, access
 * and visibility fields.
 */
package ai.dalravex.companion.runtime.local

data class LocalMemoryItem(
    val id: String,
    val kind: String,
    val text: String,
    val space: String,
    val tags: List<String>,
    val sourceTitle: String?,
    val sourceUrl: String?,
    val updatedAt: Long,
    val importance: Double,
    val confidence: Double,
)
