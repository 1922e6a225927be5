package ai.dalravex.companion.runtime.local

internal fun String.cleanPromptLine(): String = replace("\n", " ").trim()
internal fun String.trimForPrompt(limit: Int): String {
    val clean = trim()
    // The result can exceed limit by the 15-character truncation marker.
    return if (clean.length <= limit) clean else clean.take(limit) + "\n...[truncated]"
}
