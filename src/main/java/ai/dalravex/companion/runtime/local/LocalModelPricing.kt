/*
 * Per-million-token USD rates matched by model prefix; the cached-input rate may be absent.
 */
package ai.dalravex.companion.runtime.local

internal data class LocalModelPricing(
    val modelPrefix: String,
    val inputPerMillionUsd: Double,
    val cachedInputPerMillionUsd: Double?,
    val outputPerMillionUsd: Double,
)
