/*
 * Carries a redeemed invite's access token, its expiry string and a quota snapshot.
 */
package ai.dalravex.companion.runtime.local

data class DalraVexGatewayAccess(
  val accessToken: String,
  val expiresAt: String,
  val quota: DalraVexGatewayQuota,
)
