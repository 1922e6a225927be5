package ai.dalravex.companion.runtime.ssh

interface SshMaintenanceClient {
    suspend fun testConnection(config: SshConnectionConfig): SshConnectionResult
    /**
     * onOutput defaults to a no-op, so callers that don't need streamed output can omit it.
     */
    suspend fun startCompanionServer(
        config: SshConnectionConfig,
        installDir: String,
        companionPort: Int,
        onOutput: (String) -> Unit = {},
    ): SshConnectionResult
    suspend fun runInstall(
        config: SshConnectionConfig,
        installConfig: DalraVexInstallConfig,
        onOutput: (String) -> Unit = {},
    ): SshConnectionResult
}
