/*
 * Shortens a task message to a one-line notification preview.
 */
package ai.dalravex.companion.ui

internal const val TASK_NOTIFICATION_CHANNEL_ID = "task_alerts"

internal fun String.toNotificationPreview(): String {
    // For a Tool activity or Steps message, keeps only the text after the first blank line; if
    // there is no blank line, substringAfter returns the whole text.
    val body = takeIf { startsWith("Tool activity\n") || startsWith("Steps\n") }
        ?.substringAfter("\n\n")
        ?.takeIf { it.isNotBlank() }
        ?: this
    val compact = body
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .replace(Regex("\\s+"), " ")
        .trim()
    return compact
        .takeIf { it.isNotBlank() }
        ?.let { if (it.length > 220) "${it.take(219).trimEnd()}..." else it }
        ?: "Task finished."
}
