/*
 * Describes one ADB settings step and, when it names an expected value or substring, checks the
 * command output against it.
 */
package ai.dalravex.companion.runtime.local

import java.util.Locale

internal data class AdbSettingCommand(
    val label: String,
    val command: String,
    val required: Boolean = true,
    val expectedValue: String? = null,
    val expectedContains: String? = null,
) {
    val isVerification: Boolean
        get() = expectedValue != null || expectedContains != null

    /**
     * Returns null on a match or when nothing is expected; otherwise it returns a message naming
     * the expectation and the received text.
     */
    fun verificationFailure(output: String): String? {
        if (expectedValue == null && expectedContains == null) {
            return null
        }
        val trimmed = output.trim()
        // The last non-blank line carries the value being verified.
        val lastLine = output.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }.orEmpty()
        // An exact expectedValue is checked before expectedContains and returns first. It is
        // compared with trimmed text, so output `1\n` matches an expected `1`.
        if (expectedValue != null) {
            return if (lastLine == expectedValue) {
                null
            } else {
                "expected `$expectedValue`, got `${lastLine.ifBlank { "(empty)" }.takeForTool(160)}`"
            }
        }
        if (expectedContains != null) {
            // Containment ignores case and searches the whole trimmed output, not just the last
            // line.
            val normalized = trimmed.lowercase(Locale.US)
            val needle = expectedContains.lowercase(Locale.US)
            return if (needle in normalized) {
                null
            } else {
                "expected output containing `${expectedContains}`, got `${trimmed.ifBlank { "(empty)" }.takeForTool(160)}`"
            }
        }
        return null
    }
}
