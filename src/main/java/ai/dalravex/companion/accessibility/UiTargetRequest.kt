package ai.dalravex.companion.accessibility

/**
 * A node named by a tool: an accessibility_snapshot ref (n12/i1/a3/t2), a text query, a view id,
 * optionally of one role. The preferred ratios, when both are given, keep a partial query match
 * near that point of the screen.
 */
data class UiTargetRequest(
    val ref: String = "",
    val query: String = "",
    val resourceId: String = "",
    val role: String? = null,
    val preferredXRatio: Float? = null,
    val preferredYRatio: Float? = null,
) {
    val isEmpty: Boolean
        get() = ref.isBlank() && query.isBlank() && resourceId.isBlank()
}
