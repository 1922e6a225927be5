/*
 * Suspending operations against the runtime. They cover its lifecycle and log, a terminal session,
 * agent and Nostr messaging and contacts, Nostr identity, and skills with their runs, imports and
 * routing, plus intent submission and run status. Queries return typed result objects or lists.
 * Many commands that change state return RuntimeCommandResult. All methods are suspend functions,
 * so they must be called from a coroutine.
 */
package ai.dalravex.companion.runtime

import org.json.JSONException

interface RuntimeClient {
    suspend fun checkHealth(): RuntimeHealth
    suspend fun listRuns(): List<RunStatusResult>
    suspend fun startRuntime(): RuntimeCommandResult
    suspend fun stopRuntime(): RuntimeCommandResult
    suspend fun restartRuntime(): RuntimeCommandResult
    suspend fun getRuntimeLog(): RuntimeLogResult
    suspend fun getTerminalSession(): TerminalSessionResult
    suspend fun runTerminalCommand(command: String): TerminalCommandResult
    suspend fun sendTerminalInput(text: String): TerminalSessionResult
    suspend fun resetTerminalSession(): TerminalSessionResult
    /**
     * limit defaults to 50 here, while listAgentMessages defaults to 100.
     */
    suspend fun fetchAgentInbox(limit: Int = 50): AgentInboxFetchResult
    suspend fun listAgentConversations(): AgentConversationListResult
    suspend fun listAgentMessages(agentId: String, limit: Int = 100): AgentConversationMessagesResult
    suspend fun sendAgentMessage(recipientPubkey: String, message: String): RuntimeCommandResult
    suspend fun sendAgentConversationMessage(agentId: String, message: String): RuntimeCommandResult
    suspend fun markAgentMessageRead(messageId: String, conversation: Boolean = false): RuntimeCommandResult
    suspend fun deleteSession(sessionId: String): RuntimeCommandResult
    suspend fun archiveSession(sessionId: String): RuntimeCommandResult
    suspend fun deleteNostrContact(pubkeyOrNpub: String): RuntimeCommandResult
    suspend fun clearAgentConversation(agentId: String): RuntimeCommandResult
    suspend fun getNostrStatus(): NostrStatusResult
    /**
     * This is the only method that declares JSONException, so callers should be ready for it to
     * propagate rather than arrive inside a result. A bare call passes a null key and an empty
     * relay list.
     */
    @Throws(JSONException::class)
    suspend fun setupNostrIdentity(secretKey: String? = null, relays: List<String> = emptyList()): NostrSetupResult
    suspend fun listNostrContacts(): List<NostrContact>
    /**
     * relays defaults to empty and trusted to true, so a call with only a key and a label saves
     * the contact as trusted with no relays.
     */
    suspend fun saveNostrContact(pubkeyOrNpub: String, label: String, relays: List<String> = emptyList(), trusted: Boolean = true): RuntimeCommandResult
    suspend fun fetchNostrInbox(limit: Int = 50): NostrInboxResult
    suspend fun exportNostrRecoveryKey(): NostrSetupResult
    suspend fun listSkills(): List<SkillSummary>
    suspend fun listSkillRuns(id: String): List<SkillRunSummary>
    /**
     * The result is nullable, unlike runSkill and runFastPath, so callers must handle a missing
     * run.
     */
    suspend fun getSkillRun(runId: String): SkillRunSummary?
    suspend fun getSkill(id: String): SkillDetail?
    suspend fun previewSkill(id: String, inputs: Map<String, String>): SkillPreviewPlan
    suspend fun runSkill(id: String, inputs: Map<String, String>): SkillRunSummary
    suspend fun runFastPath(skillId: String, fastPathId: String, inputs: Map<String, String>): SkillRunSummary
    suspend fun shareSkill(id: String): SkillShareResult
    suspend fun listSkillImports(): List<SkillImportRecord>
    suspend fun acceptSkillImport(importId: String): RuntimeCommandResult
    suspend fun rejectSkillImport(importId: String): RuntimeCommandResult
    suspend fun submitIntent(text: String, sessionId: String, attachments: List<IntentAttachment> = emptyList()): IntentSubmitResult
    suspend fun getRunStatus(runId: String): RunStatusResult
    /**
     * Only text is required. inputs defaults to empty, appPackage to null, limit to 3 and
     * allowAutoFastPath to false.
     */
    suspend fun routeSkills(
        text: String,
        inputs: Map<String, String> = emptyMap(),
        appPackage: String? = null,
        limit: Int = 3,
        allowAutoFastPath: Boolean = false,
    ): SkillRouteResult
    suspend fun shareSkillViaNostr(id: String, recipientPubkey: String, message: String = ""): RuntimeCommandResult
}
