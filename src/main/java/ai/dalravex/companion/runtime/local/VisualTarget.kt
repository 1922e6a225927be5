/*
 * Describes a query with its attempt count and retry delay in milliseconds; role, position hint
 * and preferred ratios are optional.
 */
package ai.dalravex.companion.runtime.local

internal data class VisualTarget(
    val query: String,
    val attempts: Int,
    val retryDelayMs: Long,
    val role: String? = null,
    val positionHint: String? = null,
    val preferredXRatio: Float? = null,
    val preferredYRatio: Float? = null,
)
