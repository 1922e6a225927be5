/*
 * Runs an SSH connection test and mirrors its result into screen state. Progress state is set
 * first, then the client's message and success flag go to the local holders and to
 * onStatusTextChanged. Only a successful test stores the current signature in the form and leaves
 * edit mode.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.ssh.JschSshMaintenanceClient
import ai.dalravex.companion.runtime.ssh.SshConnectionConfig

import androidx.compose.runtime.MutableState

internal suspend fun testSshConnection(
    sshClient: JschSshMaintenanceClient,
    sshConfig: SshConnectionConfig,
    onStatusTextChanged: (String) -> Unit,
    onFormStateChanged: (SetupFormUiState) -> Unit,
    formState: SetupFormUiState,
    currentSshSignature: String,
    isTestingSsh: MutableState<Boolean>,
    sshStatusText: MutableState<String?>,
    sshStatusSuccess: MutableState<Boolean?>,
    editSshSettings: MutableState<Boolean>,
) {
    isTestingSsh.value = true
    sshStatusText.value = "Testing SSH..."
    // Null marks the result as pending, which differs from a failed test's false.
    sshStatusSuccess.value = null
    val result = sshClient.testConnection(sshConfig)
    sshStatusText.value = result.message
    sshStatusSuccess.value = result.success
    onStatusTextChanged(result.message)
    if (result.success) {
        // The copy changes only lastSshSuccessSignature and keeps the rest of the passed-in form
        // state.
        onFormStateChanged(
            formState.copy(
                lastSshSuccessSignature = currentSshSignature,
            ),
        )
        editSshSettings.value = false
    }
    isTestingSsh.value = false
}
