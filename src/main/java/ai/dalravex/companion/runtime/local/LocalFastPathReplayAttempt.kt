/*
 * Pairs a tool id with its input string for one replay attempt.
 */
package ai.dalravex.companion.runtime.local

internal data class LocalFastPathReplayAttempt(
    val toolId: String,
    val input: String,
)
