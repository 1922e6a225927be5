package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.local.DalraVexGatewayClient
import ai.dalravex.companion.runtime.local.DalraVexGatewayQuota

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

/**
 * Reads the quota for formState's access token; without a token there is nothing to ask for. A
 * success leaves the status text alone, so "activated" stays visible after an activation.
 */
internal suspend fun refreshGatewayQuota(
    formState: SetupFormUiState,
    gatewayClient: DalraVexGatewayClient,
    onFormStateChanged: (SetupFormUiState) -> Unit,
    gatewayBusy: MutableState<Boolean>,
    gatewayQuota: MutableState<DalraVexGatewayQuota?>,
    gatewayStatusText: MutableState<String>,
    gatewayStatusIsError: MutableState<Boolean>,
) {
    if (formState.gatewayAccessToken.isBlank()) return
    gatewayBusy.value = true
    try {
        val quota = gatewayClient.getQuota(formState.gatewayAccessToken)
        gatewayQuota.value = quota
        // The quota carries the token's current expiry; storing it keeps the saved access in step
        // with the gateway.
        if (quota.accessExpiresAt.isNotBlank() && quota.accessExpiresAt != formState.gatewayAccessTokenExpiresAt) {
            onFormStateChanged(formState.copy(gatewayAccessTokenExpiresAt = quota.accessExpiresAt))
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        gatewayStatusText.value = gatewayStatusMessage(error)
        gatewayStatusIsError.value = true
    } finally {
        gatewayBusy.value = false
    }
}
