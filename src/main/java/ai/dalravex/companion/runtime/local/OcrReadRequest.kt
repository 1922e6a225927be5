package ai.dalravex.companion.runtime.local

/**
 * Pairs an OCR text query with a flag for full output.
 */
private data class OcrReadRequest(
    val query: String,
    val fullOutput: Boolean,
)
