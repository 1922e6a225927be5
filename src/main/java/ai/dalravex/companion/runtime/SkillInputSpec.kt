/*
 * Describes one skill input: type, required flag, default, choices, placeholder and description.
 */
package ai.dalravex.companion.runtime

data class SkillInputSpec(
  val id: String,
  val label: String,
  val type: SkillInputType,
  val required: Boolean = false,
  val defaultValue: String? = null,
  val options: List<String> = emptyList(),
  val placeholder: String? = null,
  val description: String? = null,
)
