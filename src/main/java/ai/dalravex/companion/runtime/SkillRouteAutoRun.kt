/*
 * Auto-run decision for a route; defaults are mode "none", allowed false.
 */
package ai.dalravex.companion.runtime

data class SkillRouteAutoRun(
    val mode: String = "none",
    val allowed: Boolean = false,
    val reason: String = "",
    val fastPathId: String? = null,
)
