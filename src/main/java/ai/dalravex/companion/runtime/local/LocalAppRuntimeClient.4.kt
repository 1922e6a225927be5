package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.model.RuntimeConnectionStatus
import ai.dalravex.companion.runtime.RuntimeCapability
import ai.dalravex.companion.runtime.RuntimeCapabilityCategory
import ai.dalravex.companion.runtime.RuntimeCapabilityRisk
import ai.dalravex.companion.runtime.RuntimeCapabilityState
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeHealth
import ai.dalravex.companion.runtime.RuntimeHealthCheck
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.runtime.toCapabilityState
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.util.UUID

class LocalAppRuntimeClient(
    context: Context,
    adbKeyDirectory: File? = null,
    modelClient: LocalModelClient? = null,
    capabilityDetector: LocalCapabilityDetector? = null,
    agentNetworkStore: LocalAgentNetworkStore? = null,
) : RuntimeClient {
    /**
     * Only the application context is kept, so an Activity passed in as the context is not
     * retained here.
     */
    private val appContext = context.applicationContext
    private val store = LocalRuntimeStore(appContext)
    /**
     * Injected dependencies take precedence. The default model client gets its preferences through
     * a lambda over the store rather than a snapshot taken here.
     */
    private val modelClient = modelClient ?: LocalModelClient.fromPreferences { store.getLocalPreferences() }
    private val capabilityDetector = capabilityDetector ?: LocalCapabilityDetector(appContext, adbKeyDirectory)
    private val agentNetworkStore = agentNetworkStore ?: LocalAgentNetworkStore(appContext)
    private val artifactStore = LocalArtifactStore(appContext)
    private val toolRegistry = LocalToolRegistry()
    /**
     * Volatile so that checkHealth sees the latest value when it runs on another thread.
     */
    @Volatile private var running = true

    /**
     * A blank query picks the most recent artifact; otherwise the best match for the query.
     * Returns null when nothing matches.
     */
    private fun latestArtifactAttachment(query: String = ""): LocalArtifact? {
        val latestArtifact = artifactStore.findArtifact(query, preferLatest = query.isBlank()) ?: return null
        // Each call mints a new short id, so two attachments of the same stored artifact never
        // share an id. The title falls back to the file name when blank and is capped at 80
        // characters.
        return LocalArtifact(
            id = "artifact-${UUID.randomUUID().toString().take(8)}",
            title = latestArtifact.title.ifBlank { latestArtifact.fileName }.take(80),
            type = LocalArtifactType.Markdown,
            contentMarkdown = artifactStore.latestArtifactContext(latestArtifact.fileName),
        )
    }

    private fun storeRunArtifact(artifact: LocalArtifact): LocalStoredArtifact? {
        // An existing non-text artifact with the same title is reused instead of writing a new one.
        artifactStore.findArtifact(artifact.title, preferLatest = false)
            ?.takeUnless { it.mimeType in TEXT_ARTIFACT_MIME_TYPES }
            ?.let { return it }
        // Reached when there is no same-title artifact or the match is plain text or markdown.
        // Text artifacts are written again rather than reused.
        return artifactStore.writeArtifact(artifact.title, artifact.contentMarkdown)
    }

    /**
     * Blank content means nothing new to persist, so an existing artifact is looked up instead. A
     * blank title then selects the latest one. Non-blank content always produces a new write.
     */
    private fun artifactForHandoff(title: String, content: String): LocalStoredArtifact? {
        return if (content.isBlank()) {
            artifactStore.findArtifact(title, preferLatest = title.isBlank())
        } else {
            artifactStore.writeArtifact(title, content)
        }
    }

    /**
     * Matching is by substring and the first branch that matches wins, so order matters. "app
     * notifications" opens notification settings, not app details, and "default apps" opens
     * default-app settings. A null or unrecognised page opens the top-level settings screen.
     */
    private fun settingsIntent(request: LocalAndroidIntentRequest): Intent {
        val page = request.settingsPage.orEmpty().lowercase()
        // A null or blank package name targets this app's own package.
        val packageName = request.packageName?.ifBlank { null } ?: appContext.packageName
        return when {
            page.contains("wifi") || page.contains("wi-fi") -> Intent(Settings.ACTION_WIFI_SETTINGS)
            page.contains("bluetooth") -> Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
            page.contains("location") -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            page.contains("battery") || page.contains("optimization") -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            page.contains("default") -> Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
            page.contains("keyboard") || page.contains("input") -> Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
            page.contains("notification") -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            page.contains("app") || page.contains("permission") || page.contains("detail") -> Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName"),
            )
            else -> Intent(Settings.ACTION_SETTINGS)
        }
    }

    /**
     * Never throws. Every outcome, including failure, is returned as a message string.
     */
    private fun startIntentWithFallback(intent: Intent, fallbackUri: String?): String {
        return runCatching {
            appContext.startActivity(intent)
            "Android intent launched: ${intent.action ?: "unknown"}${intent.dataString?.let { " $it" }.orEmpty()}."
        }.getOrElse { error ->
            if (error is ActivityNotFoundException && !fallbackUri.isNullOrBlank()) {
                runCatching {
                    // The fallback intent is built here, so NEW_TASK is added here, because it
                    // starts from the application context.
                    appContext.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUri))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    "Primary Android intent had no handler, launched fallback URL: $fallbackUri."
                }.getOrElse { fallbackError ->
                    "Unable to launch Android intent or fallback: ${fallbackError.message ?: fallbackError.javaClass.simpleName}"
                }
            } else {
                "Unable to launch Android intent: ${error.message ?: error.javaClass.simpleName}"
            }
        }
    }

    /**
     * Each check is computed once and the same objects feed both the checks list and the
     * capability list, so the two views cannot disagree within one call.
     */
    override suspend fun checkHealth(): RuntimeHealth {
        val visibleRunCount = store.visibleRuns().size
        val notificationCheck = capabilityDetector.notificationCheck()
        val phoneControlCheck = capabilityDetector.phoneControlCheck()
        val adbBridgeCheck = capabilityDetector.adbBridgeCheck()
        val modelCheck = capabilityDetector.modelCheck(modelClient.statusText())
        val agentNetworkStatus = agentNetworkStore.status()
        val skillCount = localSkillDetails().size
        // Counts only tools visible under the current experiment switches, so the figure matches
        // what is actually exposed.
        val toolCount = toolRegistry.tools.count { isVisibleForExperimentSwitches(it.id) }
        val stage = localCapabilityStage(phoneControlCheck, adbBridgeCheck)
        // An unconfigured agent network reports Degraded rather than Offline. It is optional
        // setup, not a failure.
        val healthChecks = listOf(
            RuntimeHealthCheck("agent_core", "Runtime", if (running) RuntimeHealthCheckState.Online else RuntimeHealthCheckState.Offline, "Tasks, runs, skills, local history"),
            RuntimeHealthCheck("app_local_runtime", "Runtime", if (running) RuntimeHealthCheckState.Online else RuntimeHealthCheckState.Offline, "Android runtime"),
            modelCheck,
            RuntimeHealthCheck("tool_registry", "Tools", RuntimeHealthCheckState.Online, "$toolCount local tools"),
            RuntimeHealthCheck("policy_engine", "Policy", RuntimeHealthCheckState.Online, "Approval-aware local tool boundaries"),
            notificationCheck,
            phoneControlCheck,
            adbBridgeCheck,
            RuntimeHealthCheck("android_native", "Android Native", RuntimeHealthCheckState.Online, "Share intents, notifications, local storage"),
            RuntimeHealthCheck(
                "agent_network",
                "Agent Network",
                if (agentNetworkStatus.configured) RuntimeHealthCheckState.Online else RuntimeHealthCheckState.Degraded,
                if (agentNetworkStatus.configured) "Trusted contacts and Nostr relays" else "Create an Agent ID to use Social",
            ),
            RuntimeHealthCheck("local_history", "Local History", RuntimeHealthCheckState.Online, "$visibleRunCount visible run${if (visibleRunCount == 1) "" else "s"}"),
        )
        // When paused, the connection reads Disconnected and the stage's ready message is replaced
        // by a paused notice. The stage id is still reported.
        return RuntimeHealth(
            status = if (running) RuntimeConnectionStatus.Connected else RuntimeConnectionStatus.Disconnected,
            statusText = if (running) stage.readyMessage else "The runtime is paused.",
            version = appVersionName(appContext),
            capabilityStage = stage.id,
            checks = healthChecks,
            capabilities = appLocalCapabilities(
                running = running,
                modelCheck = modelCheck,
                phoneControlCheck = phoneControlCheck,
                adbBridgeCheck = adbBridgeCheck,
                notificationCheck = notificationCheck,
                agentNetworkConfigured = agentNetworkStatus.configured,
                skillCount = skillCount,
                runCount = visibleRunCount,
                toolCount = toolCount,
            ),
        )
    }

    /**
     * Precedence is ADB, then Accessibility, then plain app-local. An online ADB bridge selects
     * the ADB stage even when Accessibility is off.
     */
    private fun localCapabilityStage(
        phoneControlCheck: RuntimeHealthCheck,
        adbBridgeCheck: RuntimeHealthCheck,
    ): LocalCapabilityStage {
        return if (adbBridgeCheck.state == RuntimeHealthCheckState.Online) {
            LocalCapabilityStage.AppLocalAdb
        } else if (phoneControlCheck.state == RuntimeHealthCheckState.Online) {
            LocalCapabilityStage.AppLocalAccessibility
        } else {
            LocalCapabilityStage.AppLocal
        }
    }

    /**
     * Capability states mirror the checks passed in. Screen and Control share the phone-control
     * state, so enabling Accessibility turns both on together.
     */
    private fun appLocalCapabilities(
        running: Boolean,
        modelCheck: RuntimeHealthCheck,
        phoneControlCheck: RuntimeHealthCheck,
        adbBridgeCheck: RuntimeHealthCheck,
        notificationCheck: RuntimeHealthCheck,
        agentNetworkConfigured: Boolean,
        skillCount: Int,
        runCount: Int,
        toolCount: Int,
    ): List<RuntimeCapability> {
        // Only the Control and ADB tool lists are filtered by experiment switches. The other lists
        // are reported unchanged.
        return listOf(
            RuntimeCapability(
                id = "agent_core",
                title = "Agent",
                state = if (running) RuntimeCapabilityState.Available else RuntimeCapabilityState.Unavailable,
                detail = if (running) "App-local task loop" else "Runtime paused",
                category = RuntimeCapabilityCategory.AgentCore,
                risk = RuntimeCapabilityRisk.Medium,
                exposedTools = listOf(
                    "read_current_input",
                    "extract_text_from_input",
                    "classify_input",
                    "update_plan",
                    "goal",
                    "ask_user",
                    "show_choice",
                    "show_approval",
                    "show_form_for_confirmation",
                ),
            ),
            RuntimeCapability(
                id = "model",
                title = "Model",
                state = modelCheck.state.toCapabilityState(),
                detail = modelCheck.detail,
                setupActionLabel = if (modelCheck.state == RuntimeHealthCheckState.Online) null else "Configure model provider",
                category = RuntimeCapabilityCategory.AgentCore,
                risk = RuntimeCapabilityRisk.Medium,
                exposedTools = listOf(
                    "llm_complete",
                    "llm_structured_extract",
                    "llm_classify",
                    "llm_summarize",
                    "llm_rewrite",
                    "llm_repair_json",
                ),
            ),
            RuntimeCapability(
                id = "memory",
                title = "Memory",
                state = RuntimeCapabilityState.Available,
                detail = "$runCount visible run${if (runCount == 1) "" else "s"}",
                category = RuntimeCapabilityCategory.Memory,
                risk = RuntimeCapabilityRisk.Medium,
                requiresApproval = true,
                exposedTools = listOf("memory_search", "memory_get", "memory_context", "memory_write_user_visible"),
            ),
            RuntimeCapability(
                id = "skills",
                title = "Skills",
                state = RuntimeCapabilityState.Available,
                detail = "$skillCount local skill${if (skillCount == 1) "" else "s"}",
                category = RuntimeCapabilityCategory.Skills,
                risk = RuntimeCapabilityRisk.Medium,
                exposedTools = listOf("list_skills", "run_skill", "propose_skill", "update_skill_draft", "save_skill_draft"),
            ),
            RuntimeCapability(
                id = "screen_read",
                title = "Screen",
                state = phoneControlCheck.state.toCapabilityState(),
                detail = phoneControlCheck.detail,
                setupActionLabel = if (phoneControlCheck.state == RuntimeHealthCheckState.Online) null else "Enable Accessibility",
                category = RuntimeCapabilityCategory.Context,
                risk = RuntimeCapabilityRisk.Medium,
                grantedScopes = listOf("android.accessibility"),
                exposedTools = listOf(
                    "accessibility_snapshot",
                    "android_live_screenshot",
                    "android_screen_ocr",
                    "android_current_app",
                    "ocr_image",
                ),
            ),
            RuntimeCapability(
                id = "phone_control",
                title = "Control",
                state = phoneControlCheck.state.toCapabilityState(),
                detail = if (phoneControlCheck.state == RuntimeHealthCheckState.Online) {
                    "Accessibility actions available"
                } else {
                    "Enable Accessibility for visible phone actions"
                },
                setupActionLabel = if (phoneControlCheck.state == RuntimeHealthCheckState.Online) null else "Enable Accessibility",
                category = RuntimeCapabilityCategory.System,
                risk = RuntimeCapabilityRisk.High,
                requiresApproval = true,
                grantedScopes = listOf("android.accessibility"),
                exposedTools = listOf(
                    "android_open_app",
                    "android_run_mobile_plan",
                    "accessibility_click",
                    "accessibility_tap",
                    "accessibility_type_text",
                    "accessibility_press",
                    "accessibility_scroll",
                    "accessibility_swipe",
                ).filterVisibleForExperimentSwitches(),
            ),
            RuntimeCapability(
                id = "adb",
                title = "ADB",
                state = adbBridgeCheck.state.toCapabilityState(),
                detail = adbCapabilityDetail(adbBridgeCheck),
                setupActionLabel = if (adbBridgeCheck.state == RuntimeHealthCheckState.Online) null else "Set up built-in ADB",
                category = RuntimeCapabilityCategory.Backend,
                risk = RuntimeCapabilityRisk.Critical,
                requiresApproval = true,
                exposedTools = listOf(
                    "adb_status",
                    "adb_shell",
                    "adb_command_catalog",
                    "adb_command",
                    "android_system_setting",
                ).filterVisibleForExperimentSwitches(),
            ),
            RuntimeCapability(
                id = "social",
                title = "Social",
                state = if (agentNetworkConfigured) RuntimeCapabilityState.Available else RuntimeCapabilityState.NeedsSetup,
                detail = if (agentNetworkConfigured) "Agent ID configured" else "Create or restore Agent ID",
                setupActionLabel = if (agentNetworkConfigured) null else "Open Social settings",
                category = RuntimeCapabilityCategory.Communication,
                risk = RuntimeCapabilityRisk.Medium,
                requiresApproval = true,
                exposedTools = listOf("message", "channels_list", "channels_send", "agents_list"),
            ),
            RuntimeCapability(
                id = "notifications",
                title = "Alerts",
                state = notificationCheck.state.toCapabilityState(),
                detail = notificationCheck.detail,
                setupActionLabel = if (notificationCheck.state != RuntimeHealthCheckState.Online) "Enable notifications" else null,
                category = RuntimeCapabilityCategory.System,
                risk = RuntimeCapabilityRisk.Medium,
                requiresApproval = true,
                grantedScopes = listOf("android.permission.POST_NOTIFICATIONS"),
                exposedTools = listOf("cron", "schedules_list", "heartbeat"),
            ),
            RuntimeCapability(
                id = "app_local_tools",
                title = "Tools",
                state = RuntimeCapabilityState.Available,
                detail = "$toolCount local tools",
                category = RuntimeCapabilityCategory.Backend,
                risk = RuntimeCapabilityRisk.Low,
                exposedTools = listOf("tool_search", "tool_search_code", "tool_describe", "runtime_status", "runtime_log"),
            ),
        )
    }

    /**
     * The switch combinations only change the text when the bridge is online. Otherwise the
     * check's own detail is returned, or an empty string if it is null.
     */
    private fun adbCapabilityDetail(adbBridgeCheck: RuntimeHealthCheck): String {
        val baseDetail = adbBridgeCheck.detail.orEmpty()
        if (adbBridgeCheck.state != RuntimeHealthCheckState.Online) return baseDetail

        val direct = store.exposeAdbDirectTools()
        val acceleration = store.useAdbActionAcceleration()
        return when {
            // Both switches off leaves ADB connected but exposing nothing, which is stated
            // explicitly.
            !direct && !acceleration -> "ADB connected; hidden by experiment switches"
            direct && !acceleration -> "Direct ADB tools available; UI acceleration disabled"
            !direct && acceleration -> "ADB available for UI action acceleration"
            else -> baseDetail
        }
    }

    /**
     * Keeps the original order and drops ids hidden by the switches. An empty input or all-hidden
     * ids give an empty list.
     */
    private fun List<String>.filterVisibleForExperimentSwitches(): List<String> {
        return filter { toolId -> isVisibleForExperimentSwitches(toolId) }
    }

    private companion object {
        /**
         * A same-title artifact with one of these types is rewritten by storeRunArtifact. Any
         * other type is reused as is.
         */
        private val TEXT_ARTIFACT_MIME_TYPES = setOf("text/plain", "text/markdown")
    }
}
