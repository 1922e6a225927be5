package ai.dalravex.companion.runtime

import ai.dalravex.companion.model.RuntimeConnectionStatus
import ai.dalravex.companion.runtime.local.LocalAppRuntimeClient

// Routes calls to the remote runtime while it reports a connected health status,
// falling back to the local runtime otherwise. The remote health check is cached.
class HybridRuntimeClient(private val local: LocalAppRuntimeClient,
    private val remote: RuntimeClient,
) : RuntimeClient {

    @Volatile private var remoteHealthCache: RuntimeHealth? = null
    @Volatile private var remoteHealthExpiresAt: Long = 0L

    override suspend fun sendTerminalInput(text: String): TerminalSessionResult {
        if (!isRemoteConnected()) return local.sendTerminalInput(text)
        // A failed remote call falls back to local without touching the cached health, so later
        // calls still try remote until it expires.
        return runCatching { remote.sendTerminalInput(text) }
            .getOrElse { local.sendTerminalInput(text) }
    }

    override suspend fun resetTerminalSession(): TerminalSessionResult =
        if (!isRemoteConnected()) local.resetTerminalSession()
        else runCatching { remote.resetTerminalSession() }
            .getOrElse { local.resetTerminalSession() }

    private suspend fun remoteCommandIfConnected(
        command: suspend () -> RuntimeCommandResult,
    ): RuntimeCommandResult? {
        if (!isRemoteConnected()) return null
        // Returns null both when disconnected and when the command throws.
        return runCatching { command() }.getOrNull()
    }

    private suspend fun isRemoteConnected(): Boolean =
        remoteHealth()?.status == RuntimeConnectionStatus.Connected

    private suspend fun remoteHealth(): RuntimeHealth? {
        val now = System.currentTimeMillis()
        val cached = remoteHealthCache
        // Only a non-null health is served from cache; when the check threw, the cache holds null,
        // so every call probes the remote again.
        if (cached != null && now < remoteHealthExpiresAt) return cached
        return refreshRemoteHealth()
    }

    private suspend fun refreshRemoteHealth(): RuntimeHealth? {
        val health = runCatching { remote.checkHealth() }.getOrNull()
        val now = System.currentTimeMillis()
        remoteHealthCache = health
        // A connected remote is trusted for 30 s, any other status for 5 s, so a recovered remote
        // is picked up within 5 s.
        val ttlMs = if (health?.status == RuntimeConnectionStatus.Connected) 30_000L else 5_000L
        remoteHealthExpiresAt = now + ttlMs
        return health
    }

}
