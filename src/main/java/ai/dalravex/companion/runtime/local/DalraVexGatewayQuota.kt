/*
 * Immutable snapshot of daily and monthly request counts and limits, reset and access-expiry times
 * kept as strings, and token counts split into input, output, cached and reasoning.
 */
package ai.dalravex.companion.runtime.local

data class DalraVexGatewayQuota(
    val dailyRequestCount: Long,
    val dailyRequestSoftLimit: Long,
    val dailySoftLimitExceeded: Boolean,
    val dailyResetsAt: String,
    val monthlyRequestCount: Long,
    val monthlyRequestLimit: Long,
    val monthlyRequestsRemaining: Long,
    val monthlyResetsAt: String,
    val accessExpiresAt: String,
    val inputTokens: Long,
    val outputTokens: Long,
    val cachedTokens: Long,
    val reasoningTokens: Long,
    val totalTokens: Long,
)
