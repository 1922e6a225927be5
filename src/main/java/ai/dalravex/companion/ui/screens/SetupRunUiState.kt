/*
 * Holds the state of a setup run: status text, command output, busy flag and optional update time.
 */
package ai.dalravex.companion.ui.screens

data class SetupRunUiState(
    val statusText: String = "",
    val commandOutput: String = "",
    val isBusy: Boolean = false,
    val updatedAt: Long? = null,
)
