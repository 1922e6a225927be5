package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.AgentConversationListResult
import ai.dalravex.companion.runtime.AgentConversationMessagesResult
import ai.dalravex.companion.runtime.AgentInboxFetchResult
import ai.dalravex.companion.runtime.NostrContact
import ai.dalravex.companion.runtime.NostrInboxResult
import ai.dalravex.companion.runtime.NostrSetupResult
import ai.dalravex.companion.runtime.NostrStatusResult
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeCommandResult
import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.runtime.SkillRunStatus
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillShareResult
import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LocalAppRuntimeClient(
  private val context: Context,
  private val activeRunTracker: ActiveRunTracker = ActiveRunTracker(context),
  private val store: LocalRuntimeStore = LocalRuntimeStore(context),
  private val agentNetworkStore: LocalAgentNetworkStore = LocalAgentNetworkStore(context),
  private val modelClient: RemoteModelClient = RemoteModelClient(context),
  private val fastRouter: AppFastCommandRouter = AppFastCommandRouter(context, store, activeRunTracker),
  private val skillRegistry: LocalSkillRegistry = LocalSkillRegistry(context, modelClient),
  private val skillWorkflow: LocalSkillWorkflow = LocalSkillWorkflow(context, skillRegistry, modelClient),
  private val skillRouter: AppSkillRouter = AppSkillRouter(context, fastRouter, skillWorkflow),
  private val capability: LocalRuntimeCapability = LocalRuntimeCapability(context, modelClient),
) : RuntimeClient {
  /**
   * Overlays the stored run onto a summary. Without a stored run the summary comes back unchanged.
   * fallbackRequired is OR-ed, so once true it stays true. finishedAt is set only for runs that
   * are no longer Running.
   */
  private fun withStoreState(summary: SkillRunSummary): SkillRunSummary {
    val run = store.run(summary.runId) ?: return summary
    return summary.copy(
      status = toSkillRunStatus(run.state),
      sessionId = summary.sessionId ?: run.sessionId,
      userText = summary.userText ?: run.userText.ifBlank { run.prompt },
      startedAt = summary.startedAt ?: run.startedAt,
      finishedAt = run.updatedAt.takeIf { run.state != RuntimeRunState.Running },
      currentStep = if (run.state == RuntimeRunState.Running) run.message else summary.currentStep,
      resultSummary = run.result ?: summary.resultSummary,
      errorSummary = if (run.state == RuntimeRunState.Failed) run.result ?: run.message else summary.errorSummary,
      message = run.message,
      fallbackRequired = summary.fallbackRequired || usedSkillFallback(run),
      contextFingerprint = skillContextFingerprint(run) ?: summary.contextFingerprint,
    )
  }

  /**
   * finishedAt, resultSummary and errorSummary are not written, so entries read back from this
   * index lack them. A null value passed to JSONObject.put drops the key rather than storing null.
   */
  private fun toSkillRunIndexJson(summaries: List<SkillRunSummary>): JSONArray =
    JSONArray().apply {
      summaries.forEach { summary ->
        put(
          JSONObject()
            .put("runId", summary.runId)
            .put("skillId", summary.skillId)
            .put("status", summary.status.name)
            .put("sessionId", summary.sessionId)
            .put("userText", summary.userText)
            .put("startedAt", summary.startedAt)
            .put("currentStep", summary.currentStep)
            .put("message", summary.message)
            .put("fallbackRequired", summary.fallbackRequired)
            .put("contextFingerprint", summary.contextFingerprint),
        )
      }
    }

  /**
   * Entries without a runId or skillId are discarded as null. A startedAt that is missing or 0
   * becomes null. Blank strings also become null.
   */
  private fun toSkillRunIndexSummary(obj: JSONObject): SkillRunSummary? {
    val runId = obj.optString("runId").takeIf { it.isNotBlank() } ?: return null
    val skillId = obj.optString("skillId").takeIf { it.isNotBlank() } ?: return null
    return SkillRunSummary(
      runId = runId,
      skillId = skillId,
      status = toLocalSkillRunStatus(obj.optString("status")),
      sessionId = obj.optString("sessionId").takeIf { it.isNotBlank() },
      userText = obj.optString("userText").takeIf { it.isNotBlank() },
      startedAt = obj.optLong("startedAt").takeIf { it > 0L },
      currentStep = obj.optString("currentStep").takeIf { it.isNotBlank() },
      message = obj.optString("message").takeIf { it.isNotBlank() },
      fallbackRequired = obj.optBoolean("fallbackRequired", false),
      contextFingerprint = obj.optString("contextFingerprint").takeIf { it.isNotBlank() },
    )
  }

  /**
   * Unlike withStoreState, userText here does not fall back to the prompt. resultSummary is filled
   * only for Done runs and errorSummary only for Failed runs.
   */
  private fun toSkillRunSummary(run: LocalRuntimeRun, skillId: String): SkillRunSummary =
    SkillRunSummary(
      runId = run.runId,
      skillId = skillId,
      status = toSkillRunStatus(run.state),
      sessionId = run.sessionId,
      userText = run.userText,
      startedAt = run.startedAt,
      finishedAt = run.updatedAt.takeIf { run.state != RuntimeRunState.Running },
      currentStep = run.message.takeIf { run.state == RuntimeRunState.Running },
      resultSummary = run.result.takeIf { run.state == RuntimeRunState.Done },
      errorSummary = run.result.takeIf { run.state == RuntimeRunState.Failed },
      message = run.message,
      fallbackRequired = usedSkillFallback(run),
      contextFingerprint = skillContextFingerprint(run),
    )

  /**
   * When the fingerprint event appears more than once, the last one wins. A blank detail counts as
   * no fingerprint.
   */
  private fun skillContextFingerprint(run: LocalRuntimeRun): String? =
    run.events.lastOrNull { it.type == "skill_context.fingerprint" }
      ?.detail
      ?.trim()
      ?.takeIf { it.isNotBlank() }

  // Without an execution config event, a fallback is inferred from the event labels.
  private fun usedSkillFallback(run: LocalRuntimeRun): Boolean =
    run.events.any { it.type == "skill_route.fallback" } ||
      (run.events.none { it.type == "run.execution_config" } &&
        run.events.any { it.label.equals("Continuing with agent", ignoreCase = true) || it.label.equals("Fast path stopped", ignoreCase = true) })

  /**
   * Store state has no waiting or cancelled value, so this mapping never yields
   * WaitingForConfirmation or Cancelled.
   */
  private fun toSkillRunStatus(state: RuntimeRunState): SkillRunStatus =
    when (state) {
      RuntimeRunState.Running -> SkillRunStatus.Running
      RuntimeRunState.Done -> SkillRunStatus.Completed
      RuntimeRunState.Failed -> SkillRunStatus.Failed
      // Unknown is shown as Pending rather than as Failed.
      RuntimeRunState.Unknown -> SkillRunStatus.Pending
    }

  /**
   * Status names written by toSkillRunIndexJson come back here. For example,
   * "WaitingForConfirmation" lowercases to "waitingforconfirmation" and maps back to itself.
   * Locale.US keeps lowercasing the same on every device locale. Null or unrecognised text becomes
   * Pending.
   */
  private fun toLocalSkillRunStatus(status: String?): SkillRunStatus =
    when ((status ?: "").lowercase(Locale.US)) {
      "running" -> SkillRunStatus.Running
      "waiting_for_confirmation", "waitingforconfirmation", "waiting", "confirmation" -> SkillRunStatus.WaitingForConfirmation
      "completed", "complete", "done", "success" -> SkillRunStatus.Completed
      "failed", "error" -> SkillRunStatus.Failed
      "cancelled", "canceled" -> SkillRunStatus.Cancelled
      else -> SkillRunStatus.Pending
    }

  override suspend fun getNostrStatus(): NostrStatusResult = agentNetworkStore.status()

  @Throws(JSONException::class)
  override suspend fun setupNostrIdentity(secretKey: String, relays: List<String>): NostrSetupResult =
    agentNetworkStore.setupIdentity(secretKey, relays)

  override suspend fun exportNostrRecoveryKey(): NostrSetupResult =
    agentNetworkStore.exportRecoveryKey()

  override suspend fun listNostrContacts(): List<NostrContact> = agentNetworkStore.listContacts()

  override suspend fun saveNostrContact(
    pubkeyOrNpub: String,
    label: String?,
    relays: List<String>,
    trusted: Boolean,
  ): RuntimeCommandResult = agentNetworkStore.saveContact(pubkeyOrNpub, label, relays, trusted)

  override suspend fun deleteNostrContact(pubkeyOrNpub: String): RuntimeCommandResult =
    agentNetworkStore.deleteContact(pubkeyOrNpub)

  override suspend fun fetchNostrInbox(limit: Int): NostrInboxResult = agentNetworkStore.inbox(limit)

  override suspend fun sendAgentMessage(recipientPubkey: String, message: String): RuntimeCommandResult =
    agentNetworkStore.sendMessage(recipientPubkey, message)

  override suspend fun listAgentConversations(): AgentConversationListResult =
    agentNetworkStore.listConversations()

  override suspend fun listAgentMessages(agentId: String, limit: Int): AgentConversationMessagesResult =
    agentNetworkStore.listMessages(agentId, limit)

  /**
   * The agentId is passed to sendMessage as the recipient, the same call sendAgentMessage uses.
   */
  override suspend fun sendAgentConversationMessage(agentId: String, message: String): RuntimeCommandResult =
    agentNetworkStore.sendMessage(agentId, message)

  override suspend fun fetchAgentInbox(limit: Int): AgentInboxFetchResult =
    agentNetworkStore.fetchInbox(limit)

  override suspend fun markAgentMessageRead(messageId: String, conversation: Boolean): RuntimeCommandResult =
    agentNetworkStore.markRead(messageId, conversation)

  override suspend fun clearAgentConversation(agentId: String): RuntimeCommandResult =
    agentNetworkStore.clearConversation(agentId)

  /**
   * ok depends only on the package text being non-blank. packageId and fileName come from
   * getSkill, which runs before the package lookup.
   */
  override suspend fun shareSkill(id: String): SkillShareResult {
    val skill = getSkill(id)
    val packageJson = skillRegistry.sharePackage(id).orEmpty()
    return SkillShareResult(
      ok = packageJson.isNotBlank(),
      message = if (packageJson.isNotBlank()) "App-local skill package created." else "Skill package was not found.",
      packageJson = packageJson,
      packageId = "app_local_${skill.id}",
      fileName = skill.name,
      bytes = packageJson.length.toLong(),
    )
  }

  override suspend fun shareSkillViaNostr(
    id: String,
    recipientPubkey: String,
    message: String?,
  ): RuntimeCommandResult {
    // The Nostr payload is the same package text that a local share produces.
    val shared = shareSkill(id)
    return agentNetworkStore.shareSkill(recipientPubkey, shared.packageJson, message)
  }

}
