/*
 * Describes a grouped ADB command and cuts its raw output down to the lines a caller needs, with
 * the filter chosen by outputKind.
 */
package ai.dalravex.companion.runtime.local

import java.util.Locale

internal data class AdbRegistryCommand(
    val group: String,
    val command: String,
    val outputKind: String = "plain",
    val query: String? = null,
) {
    /**
     * Activity and window kinds keep only focus-related lines, list keeps the first 160 lines,
     * packages keeps up to 120 matching lines, and any other kind keeps the whole text; each
     * branch then passes its result to takeForTool with its own limit.
     */
    fun formatOutput(output: String): String {
        // Blank output is replaced before any filtering, so every branch starts from non-empty
        // text. For example, whitespace-only output becomes the completion message, which the
        // activity filter then keeps through its fallback.
        val cleaned = output.trim().ifBlank { "ADB command completed." }
        return when (outputKind) {
            "activity" -> cleaned.lines()
                .filter { line ->
                    val lower = line.lowercase(Locale.US)
                    // Matching lowercases each line first, so case is ignored. If no line matches,
                    // the first 50 lines are returned instead of an empty string.
                    lower.contains("resumedactivity") ||
                        lower.contains("topresumedactivity") ||
                        lower.contains("mresumedactivity") ||
                        lower.contains("activityrecord") ||
                        lower.contains("task{")
                }
                .joinToString("\n")
                .ifBlank { cleaned.lineSequence().take(50).joinToString("\n") }
                .takeForTool(2_800)
            "window" -> cleaned.lines()
                .filter { line ->
                    val lower = line.lowercase(Locale.US)
                    lower.contains("mcurrentfocus") ||
                        lower.contains("mfocusedapp") ||
                        lower.contains("topresumedactivity") ||
                        lower.contains("mresumedactivity") ||
                        lower.contains("mfocusedwindow") ||
                        lower.contains("mshowinglockscreen") ||
                        lower.contains("mdreaminglockscreen")
                }
                .joinToString("\n")
                .ifBlank { cleaned.lineSequence().take(40).joinToString("\n") }
                .takeForTool(2_400)
            "list" -> cleaned.lineSequence()
                .take(160)
                .joinToString("\n")
                .takeForTool(4_000)
            "packages" -> {
                // A null or blank query turns filtering off. Otherwise, only lowercased lines
                // containing the query are kept.
                val needle = query?.takeIf { it.isNotBlank() }
                cleaned.lines()
                    .filter { line -> needle == null || line.lowercase(Locale.US).contains(needle) }
                    .take(120)
                    .joinToString("\n")
                    .ifBlank { "No matching packages." }
                    .takeForTool(4_000)
            }
            else -> cleaned.takeForTool(4_000)
        }
    }
}
