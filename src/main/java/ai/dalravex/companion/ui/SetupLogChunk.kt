/*
 * Passes one chunk of setup output on to appendSetupLog, together with the log file and the run
 * state.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.ui.screens.SetupRunUiState
import androidx.compose.runtime.MutableState
import java.io.File

private fun appendSetupChunk(
    chunk: String,
    setupLogFile: File,
    setupRunState: MutableState<SetupRunUiState>
) {
    appendSetupLog(setupLogFile, setupRunState, chunk)
}
