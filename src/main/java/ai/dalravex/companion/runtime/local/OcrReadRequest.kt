/*
 * Pairs an OCR text query with a flag requesting full output.
 */
package ai.dalravex.companion.runtime.local

internal data class OcrReadRequest(
    val query: String,
    val fullOutput: Boolean,
)
