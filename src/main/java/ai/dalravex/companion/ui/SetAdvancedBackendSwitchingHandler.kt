/*
 * Binds an application Context and the switching-flag and selected-backend state holders, so a
 * toggle callback taking only the new Boolean can forward it to setAdvancedBackendSwitching.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.ui.screens.HomeBackendMode
import android.content.Context
import androidx.compose.runtime.MutableState

internal class SetAdvancedBackendSwitchingHandler(
  private val appContext: Context,
  private val advancedBackendSwitching: MutableState<Boolean>,
  private val selectedBackend: MutableState<HomeBackendMode>,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) = setAdvancedBackendSwitching(appContext, advancedBackendSwitching, selectedBackend, enabled)
}
