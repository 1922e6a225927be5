package ai.dalravex.companion.runtime

import ai.dalravex.companion.runtime.local.LocalAppRuntimeClient

// Skill import, terminal command and terminal session calls go to the remote client when it is
// connected and fall back to the local client otherwise.
class HybridRuntimeClient(
    private val local: LocalAppRuntimeClient,
    private val remote: RuntimeClient,
) : RuntimeClient {

    /**
     * Unlike the other calls, this never asks the local client. With no connection, or when the
     * remote call throws, the result is an empty list.
     */
    override suspend fun listSkillImports(): List<SkillImportRecord> =
        if (isRemoteConnected()) {
            runCatching { remote.listSkillImports() }.getOrDefault(emptyList())
        } else {
            emptyList()
        }

    /**
     * Any exception from the remote call is dropped and the same request goes to the local client.
     * The methods below follow the same pattern.
     */
    override suspend fun acceptSkillImport(importId: String): RuntimeCommandResult =
        if (isRemoteConnected()) runCatching { remote.acceptSkillImport(importId) }.getOrElse { local.acceptSkillImport(importId) } else local.acceptSkillImport(importId)

    override suspend fun rejectSkillImport(importId: String): RuntimeCommandResult =
        if (isRemoteConnected()) runCatching { remote.rejectSkillImport(importId) }.getOrElse { local.rejectSkillImport(importId) } else local.rejectSkillImport(importId)

    override suspend fun runTerminalCommand(command: String): TerminalCommandResult =
        if (isRemoteConnected()) runCatching { remote.runTerminalCommand(command) }.getOrElse { local.runTerminalCommand(command) } else local.runTerminalCommand(command)

    override suspend fun getTerminalSession(): TerminalSessionResult =
        if (isRemoteConnected()) runCatching { remote.getTerminalSession() }.getOrElse { local.getTerminalSession() } else local.getTerminalSession()
}
