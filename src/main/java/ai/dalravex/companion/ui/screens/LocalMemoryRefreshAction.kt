/*
 * Wraps refreshMemory over the given store and entries state in a no-argument callback, so each
 * call reruns it.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.local.LocalMemoryItem
import ai.dalravex.companion.runtime.local.LocalMemoryStore
import androidx.compose.runtime.MutableState

internal fun localMemoryRefreshAction(
  store: LocalMemoryStore,
  entries: MutableState<List<LocalMemoryItem>>,
): () -> Unit =
  {
    refreshMemory(store, entries)
  }
