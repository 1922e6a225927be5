package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SkillLibraryFilterItem(
  private val items: List<SkillLibraryFilter>,
  private val selected: String,
  private val onSelected: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyItemScope, index: Int) {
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
