/*
 * Turns setSetupStatus into a String callback bound to one setup run state holder.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.ui.screens.SetupRunUiState
import androidx.compose.runtime.MutableState

internal class SetSetupStatusHandler(
  private val setupRunState: MutableState<SetupRunUiState>,
) : (String) -> Unit {
  override fun invoke(status: String) = setSetupStatus(setupRunState, status)
}
