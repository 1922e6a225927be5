/*
 * Stands in for the runtime: every overridden RuntimeClient method waits a short delay to imitate
 * latency, then returns fixed, canned results. Timestamps in the samples are computed from the
 * clock on each access, so repeated calls report the same relative ages but different absolute
 * times. Skill lookups fall back to the first sample skill instead of failing, and several methods
 * call getSkill internally, so their delays add up. The only state kept between calls is the pair
 * of accepted and rejected import-id sets: acceptSkillImport and rejectSkillImport change them and
 * listSkillImports reads them. Every other send, save, delete or clear reports success without
 * changing what later calls return.
 */
package ai.dalravex.companion.runtime

import ai.dalravex.companion.canvas.CanvasSamples
import ai.dalravex.companion.model.RuntimeConnectionStatus
import kotlinx.coroutines.delay

/**
 * Copies the eighteen shared fields of a detail into a summary, so list and route results carry
 * the same values as getSkill; any other SkillSummary parameter keeps its default. Add a field
 * here when it should appear in listSkills and routeSkills output.
 */
private fun SkillDetail.toSummary(): SkillSummary {
    return SkillSummary(
        id = id,
        name = name,
        description = description,
        status = status,
        risk = risk,
        source = source,
        scope = scope,
        tags = tags,
        primaryUse = primaryUse,
        appPackage = appPackage,
        appPackages = appPackages,
        routeCount = routeCount,
        fastPathCount = fastPathCount,
        knowledgeCount = knowledgeCount,
        lastRunAt = lastRunAt,
        successCount = successCount,
        failureCount = failureCount,
        requiresConfirmation = requiresConfirmation,
    )
}

/**
 * Any session, run or skill id is accepted. Unknown ids map to the first sample or to a
 * synthesized record rather than to an error, so screens always have data to show.
 */
class FakeRuntimeClient : RuntimeClient {
    /**
     * Reads the clock on every access, so two uses inside one expression can differ by a few
     * milliseconds.
     */
    private val now: Long get() = System.currentTimeMillis()
    /**
     * Rebuilt on every access, with times relative to now. 60L * 60L * 1000L is 3,600,000 ms (one
     * hour ago), 24 hours is 86,400,000 ms and 48 hours is 172,800,000 ms. The trace run's
     * finishedAt of now - 172,740,000 therefore lands 60,000 ms, one minute, after its startedAt.
     * The list order matters: routeSkills always picks the first entry, and getSkill falls back to
     * it.
     */
    private val sampleSkills: List<SkillDetail>
        get() = listOf(
            SkillSummary(
                id = "dalravex-capabilities",
                name = "DalraVex Capabilities",
                description = "Map phone tasks to the runtime capabilities currently available in Termux.",
                status = SkillStatus.Trusted,
                risk = SkillRisk.Low,
                source = SkillSource.Installed,
                tags = listOf("Runtime", "Tools", "ADB"),
                lastRunAt = now - 60L * 60L * 1000L
            ).toDetail(
                inputs = listOf(
                    SkillInputSpec("task", "Phone task", SkillInputType.Text, required = true, placeholder = "Open an app and inspect the current screen"),
                    SkillInputSpec("stage", "Runtime stage", SkillInputType.Select, defaultValue = "adb_shell", options = listOf("termux", "termux_api", "adb_shell"))
                ),
                outputs = listOf("Capability map", "Recommended tool path", "Boundary warnings"),
                confirmationPolicy = "Only recommends tools. It does not perform phone side effects by itself.",
                privacyUsage = listOf("Runtime health", "Capability flags"),
                capabilities = listOf("android_health", "android_ui_query", "android_shell", "android_screenshot"),
                recentRuns = listOf(
                    SkillRunSummary(
                        runId = "skill-run-capabilities-1",
                        skillId = "dalravex-capabilities",
                        status = SkillRunStatus.Completed,
                        startedAt = now - 60L * 60L * 1000L,
                        finishedAt = now - 59L * 60L * 1000L,
                        resultSummary = "Mapped UI observation to ADB-backed tools."
                    )
                )
            ),
            SkillSummary(
                id = "dalravex-policy",
                name = "DalraVex Policy",
                description = "Reference policy for recovery, verification, generated-skill execution, and capability boundaries.",
                status = SkillStatus.Trusted,
                risk = SkillRisk.Medium,
                source = SkillSource.Installed,
                tags = listOf("Policy", "Safety", "Recovery"),
                lastRunAt = now - 24L * 60L * 60L * 1000L,
                requiresConfirmation = true
            ).toDetail(
                inputs = listOf(
                    SkillInputSpec("situation", "Situation", SkillInputType.MultilineText, required = true, placeholder = "Generated skill failed after tapping a stale button"),
                    SkillInputSpec("high_risk", "High-risk action involved", SkillInputType.Checkbox, defaultValue = "false")
                ),
                outputs = listOf("Verification path", "Recovery policy", "Risk boundary"),
                confirmationPolicy = "Require explicit user confirmation for high-risk or external side effects.",
                privacyUsage = listOf("UI state", "Screenshots when recovery needs evidence", "Generated-skill feedback"),
                capabilities = listOf("android_ui_query", "android_screenshot", "android_ocr_dump", "dalravex_skill_status")
            ),
            SkillSummary(
                id = "dalravex-trace-induction",
                name = "DalraVex Trace Induction",
                description = "Record or summarize a phone demonstration and promote it into a reusable skill candidate.",
                status = SkillStatus.Tested,
                risk = SkillRisk.Medium,
                source = SkillSource.Installed,
                tags = listOf("Demo-to-skill", "Recording", "Generated skill"),
                lastRunAt = now - 48L * 60L * 60L * 1000L,
                requiresConfirmation = true
            ).toDetail(
                inputs = listOf(
                    SkillInputSpec("task_hint", "Task hint", SkillInputType.Text, required = true, placeholder = "wechat.send_message"),
                    SkillInputSpec("recording_path", "Existing recording path", SkillInputType.MultilineText, placeholder = "Optional: /path/to/recording or trace.json"),
                    SkillInputSpec("install_after_promotion", "Install promoted skill", SkillInputType.Checkbox, defaultValue = "true")
                ),
                outputs = listOf("Skill candidate", "Generalized skill draft", "Evidence paths", "Warnings"),
                confirmationPolicy = "User performs the demonstration. Promotion happens only after validation.",
                privacyUsage = listOf("Touch trace", "Screenshots", "UI state", "Generated skill artifacts"),
                capabilities = listOf("dalravex_record_start", "dalravex_record_stop", "dalravex_trace_prepare_summary", "dalravex_skill_candidate_promote"),
                recentRuns = listOf(
                    SkillRunSummary(
                        runId = "skill-run-trace-1",
                        skillId = "dalravex-trace-induction",
                        status = SkillRunStatus.Completed,
                        startedAt = now - 48L * 60L * 60L * 1000L,
                        finishedAt = now - 172_740_000L,
                        resultSummary = "Created a generated skill draft from a demonstration."
                    )
                )
            )
        )

    /**
     * Always reports Connected with four Online checks, whatever start, stop or restart was called
     * before.
     */
    override suspend fun checkHealth(): RuntimeHealth {
        delay(300)
        return RuntimeHealth(
            status = RuntimeConnectionStatus.Connected,
            message = "Fake runtime is healthy.",
            version = "fake-0.1",
            stage = "adb_shell",
            checks = listOf(
                RuntimeHealthCheck("companion_http", "Companion", RuntimeHealthCheckState.Online, "server fake-0.1"),
                RuntimeHealthCheck("openclaw_gateway", "Runtime", RuntimeHealthCheckState.Online, "Running"),
                RuntimeHealthCheck("adb_control", "ADB Control", RuntimeHealthCheckState.Online, "emulator-5554"),
                RuntimeHealthCheck("termux_shell", "Termux Shell", RuntimeHealthCheckState.Online, "stage: ADB Shell")
            )
        )
    }

    /**
     * Start, restart and stop share one shape: wait 300 ms, then report success. No state changes,
     * so checkHealth still says Connected after stopRuntime.
     */
    override suspend fun startRuntime(): RuntimeCommandResult {
        delay(300)
        return RuntimeCommandResult(true, "Fake runtime started.")
    }

    override suspend fun restartRuntime(): RuntimeCommandResult {
        delay(300)
        return RuntimeCommandResult(true, "Fake runtime restarted.")
    }

    override suspend fun stopRuntime(): RuntimeCommandResult {
        delay(300)
        return RuntimeCommandResult(true, "Fake runtime stopped.")
    }

    /**
     * The log is three lines joined with newlines. size is the constant 128, not a value measured
     * from that text, and path points at no real file.
     */
    override suspend fun getRuntimeLog(): RuntimeLogResult {
        delay(150)
        return RuntimeLogResult(
            success = true,
            message = "Fake runtime log loaded.",
            text = listOf(
                "[lite] Starting OpenClaw Gateway...",
                "[gateway] listening on 127.0.0.1:18789",
                "[gateway] ready for DalraVex requests"
            ).joinToString("\n"),
            path = "/fake/companion-openclaw-gateway.log",
            exists = true,
            size = 128L
        )
    }

    override suspend fun submitIntent(
        text: String,
        sessionId: String,
        attachments: List<IntentAttachment>
    ): IntentSubmitResult {
        delay(400)
        // The leading space keeps the message readable in both cases: no attachments gives "Fake
        // DalraVex accepted: hi", and two gives "Fake DalraVex accepted with 2 image
        // attachment(s): hi".
        val attachmentLabel = if (attachments.isEmpty()) "" else " with ${attachments.size} image attachment(s)"
        // Every submission gets runId "fake-run" in state Running. The caller's sessionId is
        // echoed back, but getRunStatus later reports the fixed "fake-session" instead.
        return IntentSubmitResult(
            success = true,
            message = "Fake DalraVex accepted$attachmentLabel: $text",
            runId = "fake-run",
            sessionId = sessionId,
            state = RuntimeRunState.Running,
            canvas = CanvasSamples.taskReview
        )
    }

    /**
     * Reports Done for any runId after 700 ms, so polling a submitted run finishes on its first
     * poll. The token counts add up: 420 input plus 180 output gives 600 total.
     */
    override suspend fun getRunStatus(runId: String): RunStatusResult {
        delay(700)
        return RunStatusResult(
            success = true,
            runId = runId,
            sessionId = "fake-session",
            state = RuntimeRunState.Done,
            message = "Fake DalraVex finished this run.",
            result = "Fake final result for $runId.",
            tokenUsage = RunTokenUsage(inputTokens = 420, outputTokens = 180, totalTokens = 600),
            canvas = CanvasSamples.taskReview
        )
    }

    /**
     * Holds just the one finished run that submitIntent's "fake-run" id refers to, with the same
     * token counts as getRunStatus.
     */
    override suspend fun listRuns(): List<RunStatusResult> {
        delay(300)
        return listOf(
            RunStatusResult(
                success = true,
                runId = "fake-run",
                sessionId = "fake-session",
                state = RuntimeRunState.Done,
                message = "Fake final result for fake-run.",
                result = "Fake final result for fake-run.",
                tokenUsage = RunTokenUsage(inputTokens = 420, outputTokens = 180, totalTokens = 600)
            )
        )
    }

    /**
     * Archive and delete leave nothing behind: listRuns keeps returning the same run afterwards.
     */
    override suspend fun archiveSession(sessionId: String): RuntimeCommandResult {
        delay(200)
        return RuntimeCommandResult(true, "Fake session archived.")
    }

    override suspend fun deleteSession(sessionId: String): RuntimeCommandResult {
        delay(200)
        return RuntimeCommandResult(true, "Fake session deleted.")
    }

    override suspend fun listSkills(): List<SkillSummary> {
        delay(250)
        // Each access to sampleSkills rebuilds the list, so the summaries carry lastRunAt values
        // computed at this call.
        return sampleSkills.map { it.toSummary() }
    }

    override suspend fun routeSkills(
        text: String,
        inputs: Map<String, String>,
        appPackage: String?,
        limit: Int,
        allowAutoFastPath: Boolean
    ): SkillRouteResult {
        delay(250)
        // Text, inputs, appPackage, limit and allowAutoFastPath are all ignored. The suggestion is
        // always the first sample skill, "dalravex-capabilities", with score 7 and Medium
        // confidence.
        val skill = sampleSkills.first()
        // When the skill exposes no execution route, a manual agent-with-skill-context route is
        // built. That route takes the skill's status and risk.
        val path = skill.executionRoutes.firstOrNull() ?: SkillExecutionRoute(
            id = "agent-with-skill-context",
            title = "Run with skill context",
            description = "Use this skill as compact context during a normal agent run.",
            mode = SkillExecutionRouteMode.AgentWithSkillContext,
            source = SkillFastPathSource.Manual,
            status = skill.status,
            risk = skill.risk,
            canRun = true
        )
        // query echoes the caller's text, so the UI can match a result to the request that
        // produced it.
        return SkillRouteResult(
            ok = true,
            query = text,
            suggestions = listOf(
                SkillRouteSuggestion(
                    skillId = skill.id,
                    name = skill.name,
                    description = skill.description,
                    score = 7,
                    confidence = SkillRouteConfidence.Medium,
                    reasons = listOf("fake runtime sample match"),
                    recommendedRoute = path,
                    summary = skill.toSummary()
                )
            )
        )
    }

    override suspend fun getSkill(id: String): SkillDetail {
        delay(250)
        // An unknown id returns the capabilities skill, whose own id differs from the one asked
        // for. Callers that reuse the argument id, like previewSkill, can mix the two.
        return sampleSkills.firstOrNull { it.id == id } ?: sampleSkills.first()
    }

    override suspend fun previewSkill(id: String, inputs: Map<String, String>): SkillPreviewPlan {
        delay(400)
        // getSkill adds its own 250 ms, so a preview takes about 650 ms in total.
        val skill = getSkill(id)
        // Only non-blank values count: {"task" to "open app", "stage" to " "} gives 1.
        val provided = inputs.count { it.value.isNotBlank() }
        // Steps are chosen by the argument id. Any id other than the two named ones, including
        // unknown ids, gets the three trace-induction steps, while capabilities, privacyUsage and
        // requiresConfirmation come from the skill getSkill returned. In the capabilities branch,
        // a missing or blank "task" input becomes "the requested phone task" in the step text.
        return SkillPreviewPlan(
            skillId = id,
            summary = "${skill.name} will run with $provided provided inputs.",
            steps = when (id) {
                "dalravex-capabilities" -> listOf(
                    SkillPreviewStep("check_stage", "Check runtime stage", "Read current Termux/ADB capability flags.", "android_health", SkillRisk.Low, false, "Runtime capabilities are known."),
                    SkillPreviewStep("map_capabilities", "Map task to tools", "Find the safest available tool path for ${inputs["task"].orEmpty().ifBlank { "the requested phone task" }}.", "OpenClaw skill guidance", SkillRisk.Low)
                )
                "dalravex-policy" -> listOf(
                    SkillPreviewStep("classify_risk", "Classify risk", "Decide whether the situation needs extra verification or user confirmation.", "OpenClaw policy skill", SkillRisk.Medium, requiresConfirmation = true),
                    SkillPreviewStep("choose_recovery", "Choose recovery path", "Recommend UI query, screenshot, OCR, or generated-skill feedback.", "Policy reference", SkillRisk.Medium)
                )
                else -> listOf(
                    SkillPreviewStep("record_or_load", "Record or load demonstration", "Use a new demonstration or existing trace path.", "DalraVex recorder", SkillRisk.Medium, requiresConfirmation = true),
                    SkillPreviewStep("prepare_candidate", "Prepare skill candidate", "Summarize trace evidence and validate anchors.", "Trace induction", SkillRisk.Low),
                    SkillPreviewStep("promote", "Promote reusable skill", "Install the generated skill after validation.", "Skill promotion", SkillRisk.Medium, requiresConfirmation = true)
                )
            },
            capabilities = skill.capabilities,
            privacyUsage = skill.privacyUsage,
            requiresConfirmation = skill.requiresConfirmation
        )
    }

    override suspend fun runSkill(id: String, inputs: Map<String, String>): SkillRunSummary {
        delay(500)
        // Together with getSkill's delay, this takes about 750 ms. The run stays Running forever:
        // getSkillRun does not know the generated id and answers with a synthesized Completed
        // record whose skillId is "unknown".
        val skill = getSkill(id)
        // The id suffix is the last five digits of the clock in milliseconds, so 1700000012345
        // gives "skill-run-dalravex-policy-12345". Suffixes repeat every 100,000 ms (100 s), and
        // `now` is read again for startedAt, which can differ from the id by a few milliseconds.
        return SkillRunSummary(
            runId = "skill-run-${id}-${now.toString().takeLast(5)}",
            skillId = id,
            status = SkillRunStatus.Running,
            startedAt = now,
            message = "Starting ${skill.name}",
            resultSummary = "Fake run started. Real execution will be connected to the companion server later."
        )
    }

    override suspend fun runFastPath(
        skillId: String,
        fastPathId: String,
        inputs: Map<String, String>
    ): SkillRunSummary {
        delay(500)
        val skill = getSkill(skillId)
        // Always reports Failed, with the same five-digit clock suffix scheme as runSkill but a
        // "fast-path-" prefix. fastPathId and inputs only appear in the message text.
        return SkillRunSummary(
            runId = "fast-path-${skillId}-${now.toString().takeLast(5)}",
            skillId = skillId,
            status = SkillRunStatus.Failed,
            startedAt = now,
            message = "Fast path $fastPathId is a fake preview.",
            errorSummary = "${skill.name} has no real fake fast-path runner."
        )
    }

    override suspend fun listSkillRuns(id: String): List<SkillRunSummary> {
        delay(200)
        // An unknown id falls back to the capabilities skill, so its one recent run is returned.
        return getSkill(id).recentRuns
    }

    override suspend fun getSkillRun(runId: String): SkillRunSummary {
        delay(250)
        // Only two run ids exist across the samples, "skill-run-capabilities-1" and
        // "skill-run-trace-1". Any other id, including those made by runSkill and runFastPath,
        // gets a Completed record that echoes the runId.
        return sampleSkills.flatMap { it.recentRuns }.firstOrNull { it.runId == runId }
            ?: SkillRunSummary(
                runId = runId,
                skillId = "unknown",
                status = SkillRunStatus.Completed,
                resultSummary = "Fake run completed."
            )
    }

    override suspend fun getNostrStatus(): NostrStatusResult {
        // Always reports a configured identity, with one contact and two relays.
        delay(180)
        return NostrStatusResult(
            success = true,
            configured = true,
            publicKey = "fake_public_key",
            npub = "npub1fakeclawmobileagent",
            relays = listOf("wss://relay.damus.io", "wss://nos.lol"),
            contacts = listOf(fakeContact()),
            message = "Fake sharing identity is configured."
        )
    }

    override suspend fun setupNostrIdentity(secretKey: String?, relays: List<String>): NostrSetupResult {
        delay(250)
        // A non-blank key counts as an import, and no nsec is returned. Null or blank means a
        // newly generated identity, whose backup nsec is returned once. For example, (null,
        // emptyList()) gives a generated identity, an nsec and the two default relays.
        val imported = !secretKey.isNullOrBlank()
        return NostrSetupResult(
            success = true,
            configured = true,
            publicKey = "fake_public_key",
            npub = "npub1fakeclawmobileagent",
            nsec = if (imported) null else "nsec1fakebackupkeyshownonce",
            relays = relays.ifEmpty { listOf("wss://relay.damus.io", "wss://nos.lol") },
            message = if (imported) "Fake sharing identity imported." else "Fake sharing identity generated."
        )
    }

    /**
     * Unlike setup, this always returns an nsec, even right after an import.
     */
    override suspend fun exportNostrRecoveryKey(): NostrSetupResult {
        delay(180)
        return NostrSetupResult(
            success = true,
            configured = true,
            publicKey = "fake_public_key",
            npub = "npub1fakeclawmobileagent",
            nsec = "nsec1fakebackupkeyshownexplicitly",
            relays = listOf("wss://relay.damus.io", "wss://nos.lol"),
            message = "Fake recovery key is ready."
        )
    }

    override suspend fun listNostrContacts(): List<NostrContact> {
        delay(150)
        // saveNostrContact and deleteNostrContact change nothing, so this list always holds only
        // the one fake contact.
        return listOf(fakeContact())
    }

    override suspend fun saveNostrContact(pubkeyOrNpub: String, label: String, relays: List<String>, trusted: Boolean): RuntimeCommandResult {
        delay(200)
        return RuntimeCommandResult(true, "Fake contact saved.")
    }

    override suspend fun deleteNostrContact(pubkeyOrNpub: String): RuntimeCommandResult {
        delay(150)
        return RuntimeCommandResult(true, "Fake contact deleted.")
    }

    /**
     * limit is ignored, and both messages always come back, 90 s and 30 s old. The second has
     * eventId "fake-event" and pendingImportId "fake-import-weather", which match the source and
     * importId of the record in listSkillImports. fakeContact is built again for each field, and
     * each build rereads the clock.
     */
    override suspend fun fetchNostrInbox(limit: Int): NostrInboxResult {
        delay(350)
        return NostrInboxResult(
            success = true,
            message = "Fetched 2 fake agent messages.",
            messages = listOf(
                NostrInboxMessage(
                    eventId = "fake-agent-message",
                    fromPubkey = fakeContact().pubkey,
                    fromNpub = fakeContact().npub,
                    fromLabel = fakeContact().label,
                    createdAt = now - 90_000,
                    text = "Can you try this weather skill on your phone?"
                ),
                NostrInboxMessage(
                    eventId = "fake-event",
                    fromPubkey = fakeContact().pubkey,
                    fromNpub = fakeContact().npub,
                    fromLabel = fakeContact().label,
                    createdAt = now - 30_000,
                    text = "Sharing a DalraVex skill draft.",
                    pendingImportId = "fake-import-weather"
                )
            )
        )
    }

    override suspend fun sendAgentMessage(recipientPubkey: String, message: String): RuntimeCommandResult {
        // Nothing is recorded, so the sent text never shows up in listAgentMessages.
        delay(250)
        return RuntimeCommandResult(true, "Fake agent message sent to $recipientPubkey.")
    }

    override suspend fun listAgentConversations(): AgentConversationListResult {
        delay(180)
        // The conversation's agentId is the contact's npub, the same id that fetchAgentInbox
        // reports as updated.
        val contact = fakeContact()
        // The counts match listAgentMessages: two messages, one "read" and one "received", so
        // unreadCount is 1. lastMessage and lastMessageAt equal the newer message.
        return AgentConversationListResult(
            success = true,
            message = "Fake conversations loaded.",
            conversations = listOf(
                AgentConversation(
                    agentId = contact.npub,
                    pubkey = contact.pubkey,
                    npub = contact.npub,
                    label = contact.label,
                    lastMessage = "Sharing a DalraVex skill draft.",
                    updatedAt = now - 30_000,
                    messageCount = 2,
                    unreadCount = 1,
                    trusted = true,
                    lastMessageAt = now - 30_000
                )
            )
        )
    }

    override suspend fun listAgentMessages(agentId: String, limit: Int): AgentConversationMessagesResult {
        delay(180)
        val contact = fakeContact()
        // agentId is echoed into the result and every message, whatever its value. takeLast keeps
        // the newest entries: limit 1 gives only "fake-event", 0 gives an empty list, and a
        // negative limit makes takeLast throw IllegalArgumentException.
        return AgentConversationMessagesResult(
            success = true,
            agentId = agentId,
            messages = listOf(
                AgentConversationMessage(
                    id = "fake-agent-message",
                    agentId = agentId,
                    pubkey = contact.pubkey,
                    npub = contact.npub,
                    label = contact.label,
                    direction = "incoming",
                    text = "Can you try this weather skill on your phone?",
                    createdAt = now - 90_000,
                    status = "read",
                ),
                AgentConversationMessage(
                    id = "fake-event",
                    agentId = agentId,
                    pubkey = contact.pubkey,
                    npub = contact.npub,
                    label = contact.label,
                    direction = "incoming",
                    text = "Sharing a DalraVex skill draft.",
                    createdAt = now - 30_000,
                    status = "received",
                    pendingImportId = "fake-import-weather"
                )
            ).takeLast(limit)
        )
    }

    override suspend fun sendAgentConversationMessage(agentId: String, message: String): RuntimeCommandResult {
        // Like sendAgentMessage, this records nothing, so the conversation's counts and messages
        // stay the same.
        delay(250)
        return RuntimeCommandResult(true, "Fake agent message sent to $agentId.")
    }

    override suspend fun fetchAgentInbox(limit: Int): AgentInboxFetchResult {
        delay(250)
        // The message and import counts stay at their default of 0, while the one fake
        // conversation is still listed as updated.
        return AgentInboxFetchResult(
            success = true,
            message = "Fake agent inbox refreshed.",
            updatedConversationIds = listOf(fakeContact().npub)
        )
    }

    override suspend fun markAgentMessageRead(messageId: String, conversation: Boolean): RuntimeCommandResult {
        // messageId and conversation are ignored, and the "received" status and unreadCount of 1
        // remain on later reads.
        delay(100)
        return RuntimeCommandResult(true, "Fake agent message marked read.")
    }

    override suspend fun clearAgentConversation(agentId: String): RuntimeCommandResult {
        // Nothing is removed: listAgentConversations and listAgentMessages return the same data
        // afterwards.
        delay(150)
        return RuntimeCommandResult(true, "Fake conversation cleared.")
    }

    override suspend fun shareSkill(id: String): SkillShareResult {
        delay(250)
        // packageId and the JSON fields come from the returned skill, not from the argument. An
        // unknown id therefore yields "share_dalravex-capabilities", and "dalravex-policy" yields
        // "share_dalravex-policy".
        val skill = getSkill(id)
        // Enum fields are written through their toString, and trimIndent strips the common
        // indentation, so the package starts at column zero.
        val content = """
            {
              "type": "dalravex.skill.share",
              "version": 1,
              "packageId": "share_${skill.id}",
              "source": {
                "skillId": "${skill.id}",
                "name": "${skill.name}",
                "description": "${skill.description}",
                "source": "${skill.source}",
                "scope": "${skill.scope}",
                "status": "${skill.status}",
                "risk": "${skill.risk}"
              },
              "content": {
                "overview": {
                  "primaryUse": "${skill.primaryUse}",
                  "agentValue": "${skill.overview.agentValue}"
                }
              }
            }
        """.trimIndent()
        // sizeBytes is taken from content.length, the string's char count.
        return SkillShareResult(
            success = true,
            message = "Fake skill share package created.",
            packageJson = content,
            packageId = "share_${skill.id}",
            skillName = skill.name,
            sizeBytes = content.length.toLong()
        )
    }

    override suspend fun shareSkillViaNostr(
        id: String,
        recipientPubkey: String,
        message: String
    ): RuntimeCommandResult {
        delay(350)
        // The skill is not looked up, and no import record is made for the recipient.
        return RuntimeCommandResult(true, "Fake skill share sent to $recipientPubkey.")
    }

    override suspend fun listSkillImports(): List<SkillImportRecord> {
        delay(200)
        // Only the id "fake-import-weather" is looked at. Accept is checked first, but accept and
        // reject each remove the id from the other set, so at most one set holds it. Before either
        // call the record is "pending".
        val status = when {
            "fake-import-weather" in acceptedImportIds -> "accepted"
            "fake-import-weather" in rejectedImportIds -> "rejected"
            else -> "pending"
        }
        // There is always exactly one record. acceptedSkillId is filled only once the import is
        // accepted.
        return listOf(
            SkillImportRecord(
                importId = "fake-import-weather",
                status = status,
                createdAt = now - 120_000,
                updatedAt = now - 60_000,
                source = SkillImportSource(transport = "nostr", senderPubkey = fakeContact().pubkey, eventId = "fake-event"),
                packageInfo = SkillSharePackageInfo(
                    packageId = "share_weather_demo",
                    sourceSkillId = "weather-demo",
                    name = "Weather App Knowledge",
                    description = "Shared app knowledge for checking weather details.",
                    source = "generated",
                    scope = "app",
                    status = "draft",
                    risk = "low",
                    appPackage = "com.example.weather",
                    primaryUse = "Help the agent quickly navigate a weather app without repeated probing."
                ),
                acceptedSkillId = if (status == "accepted") "shared-weather-demo" else null
            )
        )
    }

    override suspend fun acceptSkillImport(importId: String): RuntimeCommandResult {
        delay(200)
        // Being sets, repeated accepts are harmless. Removing from the rejected set lets a
        // rejected import be accepted later, flipping its status.
        acceptedImportIds += importId
        rejectedImportIds.remove(importId)
        return RuntimeCommandResult(true, "Fake skill imported as a local draft.")
    }

    override suspend fun rejectSkillImport(importId: String): RuntimeCommandResult {
        delay(200)
        // Mirrors accept, so the latest accept or reject call for an id decides its status.
        rejectedImportIds += importId
        acceptedImportIds.remove(importId)
        return RuntimeCommandResult(true, "Fake skill import rejected.")
    }

    override suspend fun runTerminalCommand(command: String): TerminalCommandResult {
        delay(300)
        // The command is only echoed: exitCode is always 0, and durationMs matches the 300 ms
        // delay.
        return TerminalCommandResult(
            success = true,
            message = "Command completed.",
            command = command,
            cwd = "/fake/DalraVex",
            output = "fake output for: $command",
            exitCode = 0,
            durationMs = 300L
        )
    }

    /**
     * updatedAt is the clock at call time, so each call reports a session that has only just
     * been updated.
     */
    override suspend fun getTerminalSession(): TerminalSessionResult {
        delay(150)
        return TerminalSessionResult(
            success = true,
            message = "Fake shell ready.",
            output = "fake shell ready\n$ ",
            cwd = "/fake/DalraVex",
            running = true,
            pid = 1234,
            updatedAt = System.currentTimeMillis()
        )
    }

    override suspend fun sendTerminalInput(text: String): TerminalSessionResult {
        delay(250)
        // The output is a fresh transcript for this input alone. "ls" gives "fake shell ready\n$
        // ls\nfake output for: ls\n$ ", and earlier inputs are not kept. cwd never changes, so
        // "cd" has no effect.
        return TerminalSessionResult(
            success = true,
            message = "Input sent.",
            output = "fake shell ready\n$ $text\nfake output for: $text\n$ ",
            cwd = "/fake/DalraVex",
            running = true,
            pid = 1234,
            updatedAt = System.currentTimeMillis()
        )
    }

    override suspend fun resetTerminalSession(): TerminalSessionResult {
        delay(250)
        // Delegates to getTerminalSession, so a reset takes about 400 ms and shows the bare ready
        // prompt.
        return getTerminalSession()
    }

    /**
     * Builds a new contact on each call: created 86,400,000 ms (one day) ago and updated 60,000 ms
     * (one minute) ago. The pubkey and npub it returns link the inbox, conversation and import
     * samples together.
     */
    private fun fakeContact(): NostrContact {
        return NostrContact(
            id = "fake-contact",
            pubkey = "fake_contact_pubkey",
            npub = "npub1fakepeeragent",
            label = "Fake Peer Agent",
            relays = listOf("wss://relay.damus.io"),
            trusted = true,
            createdAt = now - 86_400_000,
            updatedAt = now - 60_000
        )
    }

    /**
     * Per instance and in memory only: a new FakeRuntimeClient starts with every import pending.
     * The properties are declared after the methods, but they are initialized during construction,
     * before any method can run.
     */
    private val acceptedImportIds = mutableSetOf<String>()
    private val rejectedImportIds = mutableSetOf<String>()
}
