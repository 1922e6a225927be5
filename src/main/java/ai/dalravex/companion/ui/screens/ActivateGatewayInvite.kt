/*
 * Redeems an invite code through the gateway client and writes the outcome into caller-owned
 * Compose state. Busy and status are set before the call, and busy is cleared in finally on every
 * path. On success the quota, access token and expiry are stored and the form switches to the beta
 * default model.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.local.DalraVexGatewayClient
import ai.dalravex.companion.runtime.local.DalraVexGatewayQuota
import ai.dalravex.companion.runtime.local.LocalModelProvider

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun activateGatewayInvite(
    gatewayClient: DalraVexGatewayClient,
    onFormStateChanged: (SetupFormUiState) -> Unit,
    formState: SetupFormUiState,
    gatewayBusy: MutableState<Boolean>,
    gatewayStatusText: MutableState<String>,
    gatewayStatusIsError: MutableState<Boolean>,
    inviteCode: MutableState<String>,
    gatewayQuota: MutableState<DalraVexGatewayQuota?>,
) {
    gatewayBusy.value = true
    gatewayStatusText.value = "Activating..."
    gatewayStatusIsError.value = false
    try {
        val access = gatewayClient.redeemInvite(inviteCode.value)
        // Clears the entered code only after a successful redeem, so a failed attempt leaves it in
        // place for a retry.
        inviteCode.value = ""
        gatewayQuota.value = access.quota
        gatewayStatusText.value = "DalraVex Beta activated."
        onFormStateChanged(
            formState.copy(
                appModelId = LocalModelProvider.DalraVexBeta.defaultModel,
                gatewayAccessToken = access.accessToken,
                gatewayAccessTokenExpiresAt = access.expiresAt,
            ),
        )
    } catch (error: CancellationException) {
        // Rethrows cancellation so the coroutine stops rather than showing it as an error status.
        throw error
    } catch (error: Exception) {
        gatewayStatusText.value = gatewayStatusMessage(error)
        gatewayStatusIsError.value = true
    } finally {
        gatewayBusy.value = false
    }
}
