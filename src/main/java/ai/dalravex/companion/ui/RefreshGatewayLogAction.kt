/*
 * Packages refreshGatewayLog as a no-argument function value, so UI code can trigger a log refresh
 * without holding the scope, client or state itself. The two MutableState holders are shared with
 * whoever built this action, so any writes refreshGatewayLog makes reach the code that reads them.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeLogResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RefreshGatewayLogAction(
    private val scope: CoroutineScope,
    private val activeRuntimeClient: RuntimeClient,
    private val isLoadingGatewayLog: MutableState<Boolean>,
    private val gatewayLog: MutableState<RuntimeLogResult?>,
) : () -> Unit {
    override fun invoke() {
        refreshGatewayLog(
            scope = scope,
            activeRuntimeClient = activeRuntimeClient,
            isLoadingGatewayLog = isLoadingGatewayLog,
            gatewayLog = gatewayLog,
        )
    }
}
