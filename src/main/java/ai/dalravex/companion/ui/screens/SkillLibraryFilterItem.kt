package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SkillLibraryFilterItem(
  private val items: List<SkillLibraryFilter>,
  private val selected: String,
  private val onSelected: (String) -> Unit,
) {
  /**
   * Called from an items block with the row index; the class is not a subtype of the composable
   * item lambda, whose calling convention the Compose compiler does not give an override.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    FilterPill(
      label = item.label,
      selected = selected == item.id,
      onClick =
        remember(onSelected, item.ordinal) {
          FilterSelectAction(onSelected, item)
        },
    )
  }
}
