package ai.dalravex.companion.runtime.local

/**
 * Bounds text placed in a tool result to limit characters. The cut is marked inline with "..."
 * rather than on a new line, since callers embed it in single lines and list items.
 */
internal fun String.takeForTool(limit: Int): String =
    if (length <= limit) this else take((limit - 3).coerceAtLeast(0)) + "..."
