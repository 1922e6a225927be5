/*
 * Token counts and cost for a run, all nullable so unreported values stay null, not zero.
 */
package ai.dalravex.companion.runtime

data class RunTokenUsage(
    val requestCount: Long? = null,
    val inputTokens: Long? = null,
    val outputTokens: Long? = null,
    val totalTokens: Long? = null,
    val cachedTokens: Long? = null,
    val reasoningTokens: Long? = null,
    val estimatedCost: String? = null,
    val estimatedCostUsd: Double? = null
)
