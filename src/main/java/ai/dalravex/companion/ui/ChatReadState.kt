/*
 * Immutable value holding chat read flags, a baseline and two entry lists.
 */
package ai.dalravex.companion.ui

data class ChatReadState(
  val initialized: Boolean,
  val baselineAt: Long,
  val seenEntries: List<String>,
  val socialReadEntries: List<String>,
  val showTokenUsage: Boolean,
)
