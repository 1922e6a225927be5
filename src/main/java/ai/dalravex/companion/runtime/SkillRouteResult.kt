/*
 * Result of a routing query: ok flag, token cost text, suggestions, message.
 */
package ai.dalravex.companion.runtime

data class SkillRouteResult(
    val ok: Boolean = false,
    val query: String = "",
    val tokenCost: String = "",
    val suggestions: List<SkillRouteSuggestion> = emptyList(),
    val message: String = "",
)
