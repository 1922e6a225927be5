package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.NostrContact

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class SkillShareContactItem(
  private val items: List<NostrContact>,
  private val recipient: String,
  private val onSelectContact: (NostrContact) -> Unit,
) {
  /**
   * Called from an items block with the row index; the class is not a subtype of the composable
   * item lambda, whose calling convention the Compose compiler does not give an override.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val contact = items[index]
    // The contact shows as selected when recipient equals either its npub or its pubkey.
    FilterPill(
      label = contact.label,
      selected = recipient == contact.npub || recipient == contact.pubkey,
      onClick =
        remember(onSelectContact, contact) {
          // A new action is built only when the callback or contact changes.
          SkillShareContactAction(onSelectContact, contact)
        },
    )
  }
}
