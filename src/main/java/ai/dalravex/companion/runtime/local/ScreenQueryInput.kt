/*
 * Carries a screen query's text, optional role, result limit and actionable-only flag.
 */
package ai.dalravex.companion.runtime.local

internal data class ScreenQueryInput(
    val query: String,
    val role: String?,
    val limit: Int,
    val actionableOnly: Boolean,
) {
    /**
     * The limit never counts as a filter, and neither does a blank query or role.
     */
    val hasFilter: Boolean = query.isNotBlank() || !role.isNullOrBlank() || actionableOnly
}
