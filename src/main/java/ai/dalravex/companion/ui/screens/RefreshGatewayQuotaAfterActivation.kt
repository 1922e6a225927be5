/*
 * Delegates to refreshGatewayQuota with every argument passed unchanged, adding no steps of its
 * own, so busy, quota and status updates follow what that function does.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.local.DalraVexGatewayClient
import ai.dalravex.companion.runtime.local.DalraVexGatewayQuota

import androidx.compose.runtime.MutableState

internal suspend fun refreshGatewayQuotaAfterActivation(
    formState: SetupFormUiState,
    gatewayClient: DalraVexGatewayClient,
    onFormStateChanged: (SetupFormUiState) -> Unit,
    gatewayBusy: MutableState<Boolean>,
    gatewayQuota: MutableState<DalraVexGatewayQuota?>,
    gatewayStatusText: MutableState<String>,
    gatewayStatusIsError: MutableState<Boolean>,
) {
    // Arguments are bound by name, so the two MutableState<Boolean> holders for busy and error
    // cannot be swapped by their position.
    refreshGatewayQuota(
        formState = formState,
        gatewayClient = gatewayClient,
        onFormStateChanged = onFormStateChanged,
        gatewayBusy = gatewayBusy,
        gatewayQuota = gatewayQuota,
        gatewayStatusText = gatewayStatusText,
        gatewayStatusIsError = gatewayStatusIsError,
    )
}
