/*
 * Groups titled knowledge items under an id, with an optional summary.
 */
package ai.dalravex.companion.runtime

data class SkillKnowledgeSection(
  val id: String,
  val title: String,
  val summary: String = "",
  val items: List<String> = emptyList(),
)
