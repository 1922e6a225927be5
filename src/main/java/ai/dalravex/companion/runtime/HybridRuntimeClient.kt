package ai.dalravex.companion.runtime

import ai.dalravex.companion.model.RuntimeConnectionStatus
import ai.dalravex.companion.runtime.local.LocalAppRuntimeClient

class HybridRuntimeClient(
    private val local: LocalAppRuntimeClient,
    private val remote: RuntimeClient,
) : RuntimeClient {
    // Cached health of the optional shell backend and the time the cache expires.
    @Volatile
    private var remoteHealthCache: RuntimeHealth? = null

    @Volatile
    private var remoteHealthExpiresAt: Long = 0L

    fun clientFor(scope: RuntimeBackendScope): RuntimeClient =
        when (scope) {
            RuntimeBackendScope.AppLocal -> local
            RuntimeBackendScope.OpenClaw -> remote
        }

    override suspend fun checkHealth(): RuntimeHealth {
        // Local health is the base result. A null remote health counts as not connected and yields
        // the Degraded check and the NeedsSetup capability.
        val localHealth = local.checkHealth()
        val remoteHealth = refreshRemoteHealth()
        val remoteCheck = RuntimeHealthCheck(
            id = "optional_openclaw_backend",
            label = "Shell Runtime",
            state = if (remoteHealth?.status == RuntimeConnectionStatus.Connected) RuntimeHealthCheckState.Online else RuntimeHealthCheckState.Degraded,
            message = if (remoteHealth?.status == RuntimeConnectionStatus.Connected) remoteHealth.message else "Not connected",
        )
        val optionalCapability = RuntimeCapability(
            id = "remote_openclaw",
            label = "Shell Runtime",
            state = if (remoteHealth?.status == RuntimeConnectionStatus.Connected) RuntimeCapabilityState.Available else RuntimeCapabilityState.NeedsSetup,
            message = if (remoteHealth?.status == RuntimeConnectionStatus.Connected) remoteHealth.message else "Optional shell runtime not connected",
            action = if (remoteHealth?.status == RuntimeConnectionStatus.Connected) null else "Set up Termux/OpenClaw",
        )
        return localHealth.copy(
            message = if (remoteHealth?.status == RuntimeConnectionStatus.Connected) {
                "Runtime is ready. Optional Shell Runtime is connected."
            } else {
                localHealth.message
            },
            checks = (localHealth.checks + remoteCheck).dedupeChecks(),
            capabilities = (localHealth.capabilities + remoteHealth?.capabilities.orEmpty() + optionalCapability)
                .dedupeCapabilities(),
        )
    }

    /**
     * The local command is always invoked first. The remote one is only handed to
     * remoteCommandIfConnected as a lambda.
     */
    override suspend fun startRuntime(): RuntimeCommandResult =
        local.startRuntime().mergeOptionalBackend(remoteCommandIfConnected { remote.startRuntime() }, "started")

    override suspend fun restartRuntime(): RuntimeCommandResult =
        local.restartRuntime().mergeOptionalBackend(remoteCommandIfConnected { remote.restartRuntime() }, "restarted")

    override suspend fun stopRuntime(): RuntimeCommandResult =
        local.stopRuntime().mergeOptionalBackend(remoteCommandIfConnected { remote.stopRuntime() }, "stopped")

    override suspend fun getRuntimeLog(): RuntimeLogResult {
        val localLog = local.getRuntimeLog()
        val remoteLog = if (isRemoteConnected()) runCatching { remote.getRuntimeLog() }.getOrNull() else null
        // A remote log that is missing, unsuccessful or blank leaves the local log returned
        // unchanged. The runCatching above turns a thrown remote error into null, so the remote
        // side can never fail this call.
        if (remoteLog == null || !remoteLog.success || remoteLog.text.isBlank()) return localLog
        val text = buildString {
            appendLine("== Runtime ==")
            appendLine(localLog.text.ifBlank { "No runtime events yet." })
            appendLine()
            appendLine("== Optional Shell Runtime ==")
            append(remoteLog.text)
        }
        // sizeBytes adds the character lengths of both texts, leaving out the section headers.
        // updatedAt keeps the newer timestamp, with null counting as 0, and is null only when
        // neither side has one (null and 1700 give 1700).
        return localLog.copy(
            message = "Runtime and optional Shell Runtime logs loaded.",
            text = text,
            readable = true,
            sizeBytes = localLog.text.length.toLong() + remoteLog.text.length.toLong(),
            updatedAt = maxOf(localLog.updatedAt ?: 0L, remoteLog.updatedAt ?: 0L).takeIf { it > 0L },
        )
    }

}
