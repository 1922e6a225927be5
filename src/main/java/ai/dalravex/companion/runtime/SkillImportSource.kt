/*
 * Describes an import's origin; transport defaults to "manual", other fields optional.
 */
package ai.dalravex.companion.runtime

data class SkillImportSource(
  val transport: String = "manual",
  val senderPubkey: String? = null,
  val eventId: String? = null,
)
