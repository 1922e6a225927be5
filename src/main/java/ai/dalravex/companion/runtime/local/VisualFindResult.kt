/*
 * Groups an optional match, every match found, the attempt count and the last OCR string.
 */
package ai.dalravex.companion.runtime.local

internal data class VisualFindResult(
    val match: VisualTextMatch?,
    val matches: List<VisualTextMatch>,
    val attempts: Int,
    val lastOcr: String,
)
