/*
 * Adapts appendSetupLog to a chunk-first parameter order, passing the chunk last and the file and
 * state unchanged.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.ui.screens.SetupRunUiState
import androidx.compose.runtime.MutableState
import java.io.File

internal fun appendSetupLogChunk(
  chunk: String,
  setupLogFile: File,
  setupRunState: MutableState<SetupRunUiState>,
) {
  appendSetupLog(setupLogFile, setupRunState, chunk)
}
