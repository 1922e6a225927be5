/*
 * Gets a pairing command, puts it on the clipboard and reports the outcome through a key, with a
 * preparing flag set meanwhile.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal suspend fun copyPairingCommand(
  isPreparingCommand: MutableState<Boolean>,
  onEnsurePairingCommand: suspend () -> String,
  clipboard: ClipboardManager,
  onCommandCopied: (String) -> Unit,
) {
  isPreparingCommand.value = true
  runCatching {
    val command = onEnsurePairingCommand()
    clipboard.setText(AnnotatedString(command))
    onCommandCopied("pairing-command")
  }.onFailure {
    onCommandCopied("pairing-command-failed")
  }
  isPreparingCommand.value = false
}
