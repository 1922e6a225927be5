package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.local.LocalMemoryItem
import ai.dalravex.companion.runtime.local.LocalMemoryStore
import androidx.compose.runtime.MutableState

/**
 * Reloads the entries the user may see; hidden entries stay out of the list.
 */
internal fun refreshMemory(
  store: LocalMemoryStore,
  entries: MutableState<List<LocalMemoryItem>>,
) {
  entries.value = store.listVisibleEntries()
}
