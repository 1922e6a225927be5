/*
 * Describes one replay step as tool attempts plus optional recovery attempts.
 */
package ai.dalravex.companion.runtime.local

/**
 * By default a step is required, has no delay or recovery, and writes no user input.
 */
internal data class LocalFastPathReplayAction(
    val attempts: List<LocalFastPathReplayAttempt>,
    val summary: String,
    val required: Boolean = true,
    val delayAfterMs: Long = 0L,
    val recoveryAttempts: List<LocalFastPathReplayAttempt> = emptyList(),
    val writesUserInput: Boolean = false,
    val writtenParameter: String? = null,
    val stateCheck: LocalFastPathStateCheck? = null,
    val mobilePlanStep: String? = null,
)
