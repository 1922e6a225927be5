/*
 * A no-argument click callback that hands its bound contact to onSelectContact when invoked.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.NostrContact

internal class SkillShareContactAction(
  private val onSelectContact: (NostrContact) -> Unit,
  private val contact: NostrContact,
) : () -> Unit {
  override fun invoke() {
    onSelectContact(contact)
  }
}
