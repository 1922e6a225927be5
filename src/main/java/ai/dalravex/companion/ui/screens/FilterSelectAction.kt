/*
 * A no-argument click callback that passes the bound filter's id to onSelected.
 */
package ai.dalravex.companion.ui.screens

internal class FilterSelectAction(
  private val onSelected: (String) -> Unit,
  private val filter: SkillLibraryFilter,
) : () -> Unit {
  override fun invoke() {
    onSelected(filter.id)
  }
}
