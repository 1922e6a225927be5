/*
 * Decides whether a model is usable right now. DalraVexBeta needs gateway access; the other
 * providers need an API key and a model id.
 */
package ai.dalravex.companion.runtime.local

import java.time.Instant

internal fun isGatewayAccessUsable(
    accessToken: String,
    expiresAt: String,
    nowMillis: Long = System.currentTimeMillis(),
): Boolean {
    if (accessToken.isBlank()) return false
    // A blank expiry is treated as never expiring.
    if (expiresAt.isBlank()) return true
    // An unparseable timestamp gives null and counts as unusable. An expiry equal to nowMillis
    // also fails.
    val expiryMillis = runCatching { Instant.parse(expiresAt).toEpochMilli() }.getOrNull()
    return expiryMillis != null && expiryMillis > nowMillis
}

internal fun hasUsableAppModel(
    provider: LocalModelProvider,
    apiKey: String,
    modelId: String,
    gatewayAccessToken: String,
    gatewayAccessTokenExpiresAt: String,
    nowMillis: Long = System.currentTimeMillis(),
): Boolean =
    when (provider) {
        // Only this provider ignores apiKey and modelId.
        LocalModelProvider.DalraVexBeta -> isGatewayAccessUsable(gatewayAccessToken, gatewayAccessTokenExpiresAt, nowMillis)
        LocalModelProvider.OpenAi,
        LocalModelProvider.Anthropic,
        LocalModelProvider.DeepSeek,
        -> apiKey.isNotBlank() && modelId.isNotBlank()
    }
