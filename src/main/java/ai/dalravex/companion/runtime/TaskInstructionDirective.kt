/*
 * Embeds an instruction block between marker lines ahead of user text and later pulls it back out.
 * compose writes the markers, and split recognises them and returns display text plus model text
 * with the request appended.
 */
package ai.dalravex.companion.runtime

object TaskInstructionDirective {
    private const val START = "[dalravex:task-directive]"
    private const val END = "[/dalravex:task-directive]"

    fun compose(prefix: String, displayText: String): String {
        val directive = prefix.trim()
        val visibleText = displayText.trim()
        // With no directive, no markers are written, so split later returns the text unchanged.
        if (directive.isBlank()) return visibleText
        return buildString {
            appendLine(START)
            appendLine(directive)
            appendLine(END)
            if (visibleText.isNotBlank()) {
                appendLine()
                append(visibleText)
            }
        }.trim()
    }

    fun split(text: String): TaskInstructionDirectivePayload {
        val trimmed = text.trim()
        if (!trimmed.startsWith(START)) return TaskInstructionDirectivePayload(trimmed, null)
        val afterStart = trimmed.substringAfter(START).trimStart()
        // A start marker with no end marker is kept as plain text.
        if (!afterStart.contains(END)) return TaskInstructionDirectivePayload(trimmed, null)
        val directive = afterStart.substringBefore(END).trim()
        val visibleText = afterStart.substringAfter(END).trim()
        val modelText = buildString {
            append(directive)
            if (visibleText.isNotBlank()) {
                append("\n\nUser request:\n")
                append(visibleText)
            }
        }.trim()
        // Blank model text becomes null.
        return TaskInstructionDirectivePayload(visibleText, modelText.takeIf { it.isNotBlank() })
    }
}
