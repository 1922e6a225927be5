/*
 * Runs the ADB client's check, then reloads the stored config and copies its host, port and the
 * check's status text into Compose state before notifying the optional listener.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.local.LocalAdbClient
import ai.dalravex.companion.runtime.local.LocalAdbConfig
import ai.dalravex.companion.runtime.local.LocalAdbStore
import androidx.compose.runtime.MutableState

internal suspend fun runAdbCheck(
  adbClient: LocalAdbClient,
  adbStore: LocalAdbStore,
  onAdbConfigChanged: ((LocalAdbConfig) -> Unit)?,
  adbConfig: MutableState<LocalAdbConfig>,
  adbHost: MutableState<String>,
  adbPort: MutableState<String>,
  adbStatusText: MutableState<String>,
  isTestingAdb: MutableState<Boolean>,
) {
  val status = adbClient.check()
  adbConfig.value = adbStore.load()
  adbHost.value = adbConfig.value.host
  adbPort.value = adbConfig.value.port.toString()
  adbStatusText.value = status
  onAdbConfigChanged?.invoke(adbConfig.value)
  // Cleared last, so the testing flag stays on until all fields and the callback are updated.
  isTestingAdb.value = false
}
