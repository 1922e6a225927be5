/*
 * Turns JSON from the companion HTTP runtime into app models (attachments, token usage, UI
 * metrics, health checks, capabilities, run status, artifacts, canvases and skill enums) and turns
 * attachments back into JSON. Every parser goes through the small readers optionalText,
 * optionalLong, optionalInt, optionalDouble and optBooleanOrNull, so a missing key and an explicit
 * JSON null both read as null. Most fields try several key spellings, camelCase first and then
 * snake_case, and the first non-null value wins. Health checks feed capability building:
 * toHealthChecks produces checks that toRuntimeCapabilities reads again by id when the payload
 * carries no capability list of its own. The functions keep no shared state, so they can be called
 * in any order.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.canvas.CanvasAction
import ai.dalravex.companion.canvas.CanvasField
import ai.dalravex.companion.canvas.CanvasFieldType
import ai.dalravex.companion.canvas.CanvasSchema
import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RunArtifact
import ai.dalravex.companion.runtime.RunProgress
import ai.dalravex.companion.runtime.RunProgressEvent
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RunTokenUsage
import ai.dalravex.companion.runtime.RunUiMetrics
import ai.dalravex.companion.runtime.RuntimeCapability
import ai.dalravex.companion.runtime.RuntimeCapabilityCategory
import ai.dalravex.companion.runtime.RuntimeCapabilityRisk
import ai.dalravex.companion.runtime.RuntimeCapabilityState
import ai.dalravex.companion.runtime.RuntimeHealthCheck
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.runtime.SkillExecutionRouteMode
import ai.dalravex.companion.runtime.SkillExecutionState
import ai.dalravex.companion.runtime.SkillFastPathSource
import ai.dalravex.companion.runtime.SkillHistoryKind
import ai.dalravex.companion.runtime.SkillHistoryStatus
import ai.dalravex.companion.runtime.SkillInputType
import ai.dalravex.companion.runtime.SkillRecommendedActionMode
import ai.dalravex.companion.runtime.SkillRisk
import ai.dalravex.companion.runtime.SkillRouteConfidence
import ai.dalravex.companion.runtime.SkillRunStatus
import ai.dalravex.companion.runtime.SkillScope
import ai.dalravex.companion.runtime.SkillSource
import ai.dalravex.companion.runtime.SkillStatus
import ai.dalravex.companion.runtime.TerminalSessionResult
import ai.dalravex.companion.runtime.toCapabilityState
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Any parse failure gives null instead of an exception, and so does valid JSON text that is not an
 * object, such as an array.
 */
internal fun String.asJsonOrNull(): JSONObject? = runCatching { JSONObject(this) }.getOrNull()

/**
 * The server id goes out as "id" when it is known, and the local id always goes out as "clientId",
 * so toIntentAttachments can restore both. org.json drops a key when it is put with a null value,
 * so unset fields are left out of the object.
 */
internal fun List<IntentAttachment>.toJsonArray(): JSONArray = JSONArray().also { array ->
    forEach { attachment ->
        array.put(
            JSONObject()
                .put("id", attachment.serverId ?: attachment.id)
                .put("clientId", attachment.id)
                .put("type", attachment.type)
                .put("mimeType", attachment.mimeType)
                .put("displayName", attachment.displayName)
                .put("sizeBytes", attachment.sizeBytes)
                .put("path", attachment.serverPath)
                .put("serverPath", attachment.serverPath)
                .put("downloadUrl", attachment.downloadUrl),
        )
    }
}

/**
 * A null array gives an empty list, and entries that are not objects are skipped.
 */
internal fun JSONArray?.toIntentAttachments(): List<IntentAttachment> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val json = optJSONObject(index) ?: continue
            // clientId is read before id so that a round trip keeps the local id. For example, an
            // attachment with id "a1" and serverId "srv9" is written as id "srv9" and clientId
            // "a1", and it reads back as id "a1" with serverId "srv9".
            val id = json.optionalText("clientId")
                ?: json.optionalText("client_id")
                ?: json.optionalText("id")
                ?: "attachment_$index"
            // Defaults are type "image" and mime type "application/octet-stream", and the display
            // name falls back to the resolved id. The fallback id uses the array position, so
            // skipped entries leave gaps: "attachment_0", then "attachment_2".
            add(
                IntentAttachment(
                    id = id,
                    type = json.optionalText("type") ?: "image",
                    mimeType = json.optionalText("mimeType") ?: json.optionalText("mime_type") ?: "application/octet-stream",
                    displayName = json.optionalText("displayName") ?: json.optionalText("display_name") ?: json.optionalText("name") ?: id,
                    sizeBytes = json.optionalLong("sizeBytes") ?: json.optionalLong("size"),
                    localPath = json.optionalText("localPath") ?: json.optionalText("local_path"),
                    serverId = json.optionalText("id"),
                    serverPath = json.optionalText("path") ?: json.optionalText("serverPath"),
                    downloadUrl = json.optionalText("downloadUrl") ?: json.optionalText("download_url"),
                ),
            )
        }
    }
}

/**
 * Connect time is capped at 5 seconds, writes at 15 and reads at 60. Each call builds a new
 * client.
 */
internal fun defaultHttpClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(5, TimeUnit.SECONDS)
    .writeTimeout(15, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .build()

/**
 * optString gives an empty string for a missing key, so blank and whitespace-only values also come
 * back as null. This is what lets the `?:` fallback chains across the file move on to the next
 * key.
 */
internal fun JSONObject.optionalText(name: String): String? = optString(name).takeIf { it.isNotBlank() }

/**
 * Used where 0 would be a real value, so that a missing count stays distinguishable from a zero
 * count.
 */
internal fun JSONObject.optionalLong(name: String): Long? = if (has(name) && !isNull(name)) optLong(name) else null

/**
 * Numbers are accepted as they are. Strings are trimmed and may carry a leading dollar sign, so
 * "$0.0123" reads as 0.0123.
 */
internal fun JSONObject.optionalDouble(name: String): Double? = if (has(name) && !isNull(name)) {
    // Any other JSON type gives null, and NaN or infinite results are dropped by the isFinite
    // check.
    when (val value = opt(name)) {
        is Number -> value.toDouble()
        is String -> value.trim().removePrefix("$").toDoubleOrNull()
        else -> null
    }?.takeIf { it.isFinite() }
} else {
    null
}

/**
 * Same presence test as optionalLong, so a missing value is null and not optInt's 0.
 */
internal fun JSONObject.optionalInt(name: String): Int? = if (has(name) && !isNull(name)) optInt(name) else null

/**
 * Returns null only when none of the eight usage values can be found, so callers can hide the
 * usage display entirely.
 */
internal fun JSONObject.optionalTokenUsage(): RunTokenUsage? {
    // Tries the usage object under several names, including nested under "metrics". If none exists
    // it reads the top-level object itself, so flat payloads such as {"input_tokens": 10} also
    // work.
    val usage = optJSONObject("tokenUsage")
        ?: optJSONObject("token_usage")
        ?: optJSONObject("usage")
        ?: optJSONObject("metrics")?.optJSONObject("tokenUsage")
        ?: optJSONObject("metrics")?.optJSONObject("usage")
        ?: this
    // Prompt and completion token names are accepted as aliases for input and output tokens.
    val inputTokens = usage.optionalLong("inputTokens")
        ?: usage.optionalLong("input_tokens")
        ?: usage.optionalLong("promptTokens")
        ?: usage.optionalLong("prompt_tokens")
    val outputTokens = usage.optionalLong("outputTokens")
        ?: usage.optionalLong("output_tokens")
        ?: usage.optionalLong("completionTokens")
        ?: usage.optionalLong("completion_tokens")
    val requestCount = usage.optionalLong("requestCount")
        ?: usage.optionalLong("request_count")
        ?: usage.optionalLong("requests")
        ?: usage.optionalLong("modelRequests")
        ?: usage.optionalLong("model_requests")
    // An explicit total wins. Otherwise the total is the sum of whichever of input and output are
    // known: input 1200 and output 300 give 1500, and input 1200 alone gives 1200. If neither is
    // known the total stays null.
    val totalTokens = usage.optionalLong("totalTokens")
        ?: usage.optionalLong("total_tokens")
        ?: listOfNotNull(inputTokens, outputTokens).takeIf { it.isNotEmpty() }?.sum()
    // Cached and reasoning counts may also sit in a nested *_tokens_details object, which is
    // checked after the flat keys.
    val cachedTokens = usage.optionalLong("cachedTokens")
        ?: usage.optionalLong("cached_tokens")
        ?: usage.optionalLong("cacheRead")
        ?: usage.optionalLong("cache_read")
        ?: usage.optJSONObject("input_tokens_details")?.optionalLong("cached_tokens")
        ?: usage.optJSONObject("prompt_tokens_details")?.optionalLong("cached_tokens")
    val reasoningTokens = usage.optionalLong("reasoningTokens")
        ?: usage.optionalLong("reasoning_tokens")
        ?: usage.optJSONObject("output_tokens_details")?.optionalLong("reasoning_tokens")
        ?: usage.optJSONObject("completion_tokens_details")?.optionalLong("reasoning_tokens")
    // Numeric cost keys come before the nested "cost.total", and the bare "cost" number is tried
    // last. A non-numeric cost string gives null here and is picked up as text below.
    val estimatedCostUsd = usage.optionalDouble("estimatedCostUsd")
        ?: usage.optionalDouble("estimated_cost_usd")
        ?: usage.optionalDouble("estimatedCost")
        ?: usage.optionalDouble("estimated_cost")
        ?: usage.optionalDouble("costUsd")
        ?: usage.optionalDouble("cost_usd")
        ?: usage.optJSONObject("cost")?.optionalDouble("total")
        ?: usage.optionalDouble("cost")
    // A numeric cost is always shown through formatEstimatedCost. The raw text keys are used only
    // when no number could be read, for example "cost": "about one cent".
    val estimatedCost = estimatedCostUsd?.formatEstimatedCost()
        ?: usage.optionalText("estimatedCost")
        ?: usage.optionalText("estimated_cost")
        ?: usage.optionalText("cost")
        ?: usage.optionalText("costUsd")
        ?: usage.optionalText("cost_usd")
    // Usage counts as present if any single field was found, including a cost string alone.
    if (
        inputTokens == null &&
        outputTokens == null &&
        totalTokens == null &&
        cachedTokens == null &&
        reasoningTokens == null &&
        requestCount == null &&
        estimatedCost == null &&
        estimatedCostUsd == null
    ) {
        return null
    }
    return RunTokenUsage(
        requestCount = requestCount,
        inputTokens = inputTokens,
        outputTokens = outputTokens,
        totalTokens = totalTokens,
        cachedTokens = cachedTokens,
        reasoningTokens = reasoningTokens,
        estimatedCost = estimatedCost,
        estimatedCostUsd = estimatedCostUsd,
    )
}

/**
 * Returns null when no metrics object is present under any of the three names.
 */
internal fun JSONObject.optionalUiMetrics(): RunUiMetrics? {
    val json = optJSONObject("uiMetrics")
        ?: optJSONObject("ui_metrics")
        ?: optJSONObject("metrics")?.optJSONObject("uiMetrics")
        ?: return null
    // Missing counters read as 0 through optInt, schemaVersion defaults to 1 and routeMode to
    // "plain_agent". The four *Enabled flags stay null when absent, but fastPathAttempted defaults
    // to false.
    return RunUiMetrics(
        schemaVersion = json.optInt("schemaVersion", 1),
        routeMode = json.optString("routeMode").ifBlank { "plain_agent" },
        planToolEnabled = json.optBooleanOrNull("planToolEnabled"),
        adbDirectToolsEnabled = json.optBooleanOrNull("adbDirectToolsEnabled"),
        adbActionAccelerationEnabled = json.optBooleanOrNull("adbActionAccelerationEnabled"),
        androidIntentActionsEnabled = json.optBooleanOrNull("androidIntentActionsEnabled"),
        uiToolCalls = json.optInt("uiToolCalls"),
        uiDispatches = json.optInt("uiDispatches"),
        failedUiDispatches = json.optInt("failedUiDispatches"),
        planCalls = json.optInt("planCalls"),
        planCompleted = json.optInt("planCompleted"),
        planPaused = json.optInt("planPaused"),
        planBlocked = json.optInt("planBlocked"),
        planStepsExecuted = json.optInt("planStepsExecuted"),
        observationCalls = json.optInt("observationCalls"),
        ocrCalls = json.optInt("ocrCalls"),
        screenshotCalls = json.optInt("screenshotCalls"),
        goalReviewCount = json.optInt("goalReviewCount"),
        recoveryCount = json.optInt("recoveryCount"),
        fastPathAttempted = json.optBoolean("fastPathAttempted"),
        fastPathFallbackCount = json.optInt("fastPathFallbackCount"),
        adbDispatches = json.optInt("adbDispatches"),
        accessibilityDispatches = json.optInt("accessibilityDispatches"),
        androidApiDispatches = json.optInt("androidApiDispatches"),
        ocrCoordinateDispatches = json.optInt("ocrCoordinateDispatches"),
        uncertainDispatches = json.optInt("uncertainDispatches"),
        dedicatedPostconditions = json.optInt("dedicatedPostconditions"),
        legacyUiResultCount = json.optInt("legacyUiResultCount"),
        effectVerificationCount = json.optInt("effectVerificationCount"),
        effectVerificationChanged = json.optInt("effectVerificationChanged"),
        effectVerificationUnconfirmed = json.optInt("effectVerificationUnconfirmed"),
    )
}

/**
 * Costs under one cent keep four decimals so they do not round to zero: 0.0042 becomes "$0.0042",
 * while 0.5 becomes "$0.50".
 */
private fun Double.formatEstimatedCost(): String =
    if (this < 0.01) "$%.4f".format(this) else "$%.2f".format(this)

/**
 * A null body always counts as a failure that carries fallbackMessage.
 */
internal fun JSONObject?.toTerminalSessionResult(fallbackSuccess: Boolean, fallbackMessage: String): TerminalSessionResult {
    if (this == null) {
        return TerminalSessionResult(
            success = false,
            message = fallbackMessage,
        )
    }
    // Success needs both fallbackSuccess and the body's "success" flag, and the flag defaults to
    // fallbackSuccess. So fallbackSuccess false gives false no matter what the body says, and true
    // gives whatever the body reports. A missing message falls back as well.
    return TerminalSessionResult(
        success = fallbackSuccess && optBoolean("success", fallbackSuccess),
        message = optionalText("message") ?: fallbackMessage,
        output = optString("output").orEmpty(),
        cwd = optionalText("cwd"),
        running = optBoolean("running", false),
        pid = optionalInt("pid"),
        updatedAt = optionalLong("updatedAt"),
    )
}

/**
 * With no body, reports only the companion as Online with baseUrl as its detail. The request
 * having returned is taken as proof of that.
 */
internal fun JSONObject?.toHealthChecks(baseUrl: String): List<RuntimeHealthCheck> {
    if (this == null) {
        return listOf(
            RuntimeHealthCheck(
                id = "companion_http",
                label = "Companion",
                state = RuntimeHealthCheckState.Online,
                detail = baseUrl,
            ),
        )
    }
    val runtime = optJSONObject("runtime")
    val backends = runtime?.optJSONObject("backends")
    val gateway = optJSONObject("gateway")
    val modelConfig = optJSONObject("model")

    // A server-built "checks" list is used as it is only when none of the runtime, gateway or
    // model sections are present. Otherwise it is ignored, and the fixed set below is built
    // instead.
    val directChecks = optJSONArray("checks").toRuntimeHealthChecks()
    if (directChecks.isNotEmpty() && runtime == null && gateway == null && modelConfig == null) {
        return directChecks
    }

    // The top-level stage takes precedence over runtime.stage. It only shapes the Termux detail
    // text.
    val stage = optionalText("stage") ?: runtime?.optionalText("stage")
    val adb = backends?.optJSONObject("adb")
    val capabilities = runtime?.optJSONObject("capabilities")
    val termux = backends?.optJSONObject("termux")
    // Always returns five checks, in this order: companion, gateway, ADB, model key and Termux
    // shell. Their ids are the ones toOpenClawCapabilities looks up later.
    return listOf(
        RuntimeHealthCheck(
            id = "companion_http",
            label = "Companion",
            state = RuntimeHealthCheckState.Online,
            detail = optionalText("version")?.let { "server $it" } ?: baseUrl,
        ),
        gateway.toGatewayHealthCheck(),
        adb.toAdbHealthCheck(capabilities),
        modelConfig.toModelKeyHealthCheck(),
        termux.toBooleanHealthCheck(
            id = "termux_shell",
            label = "Termux Shell",
            readyDetail = stage?.let { "stage: ${it.toDisplayToken()}" } ?: "shell ready",
            missingDetail = "shell not available",
        ),
    )
}

/**
 * Entries that are not objects are skipped. A missing id becomes "check_<position>", and the label
 * falls back to the id and then to "Check".
 */
internal fun JSONArray?.toRuntimeHealthChecks(): List<RuntimeHealthCheck> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val json = optJSONObject(index) ?: continue
            add(
                RuntimeHealthCheck(
                    id = json.optionalText("id") ?: "check_$index",
                    label = json.optionalText("label") ?: json.optionalText("id") ?: "Check",
                    state = json.optionalText("state").toRuntimeHealthCheckState(),
                    detail = json.optionalText("detail") ?: json.optionalText("message"),
                ),
            )
        }
    }
}

/**
 * With no body, capabilities are derived from the health checks alone.
 */
internal fun JSONObject?.toRuntimeCapabilities(checks: List<RuntimeHealthCheck>): List<RuntimeCapability> {
    if (this == null) return checks.toOpenClawCapabilities()
    // A non-empty "capabilities" array from the server wins outright, and the checks are not used
    // at all.
    val direct = optJSONArray("capabilities").toRuntimeCapabilities()
    if (direct.isNotEmpty()) return direct
    val hintCapabilities = optJSONObject("runtime")?.optJSONObject("capabilities")?.toRuntimeCapabilityHints().orEmpty()
    // The hint entries are placed first, so in dedupeCapabilities they keep their slot. A derived
    // entry with the same id replaces a hint only when the hint is Unknown and the derived entry
    // is not.
    return (hintCapabilities + checks.toOpenClawCapabilities()).dedupeCapabilities()
}

/**
 * Each array object becomes one capability. Non-object entries are skipped, and a missing id
 * becomes "capability_<position>".
 */
private fun JSONArray?.toRuntimeCapabilities(): List<RuntimeCapability> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val json = optJSONObject(index) ?: continue
            add(
                RuntimeCapability(
                    id = json.optionalText("id") ?: "capability_$index",
                    label = json.optionalText("label") ?: json.optionalText("name") ?: json.optionalText("id") ?: "Capability",
                    state = json.optionalText("state").toRuntimeCapabilityState(),
                    detail = json.optionalText("detail") ?: json.optionalText("message"),
                    setupAction = json.optionalText("setupAction") ?: json.optionalText("setup_action"),
                    category = json.optionalText("category").toRuntimeCapabilityCategory(),
                    risk = json.optionalText("risk").toRuntimeCapabilityRisk(),
                    requiresUserConfirmation = json.optBooleanOrNull("requiresUserConfirmation")
                        ?: json.optBooleanOrNull("requires_user_confirmation")
                        ?: false,
                    permissions = json.optJSONArray("permissions").toStringList(),
                    toolIds = json.optJSONArray("toolIds").toStringList().ifEmpty {
                        // The snake_case list is read only when the camelCase list is missing or
                        // yields no usable strings.
                        json.optJSONArray("tool_ids").toStringList()
                    },
                ),
            )
        }
    }
}

/**
 * Always yields the same two entries. Only an explicit true marks one Available: a false or
 * missing flag gives Unknown with detail "Not reported", so dedupe can still replace it with
 * ADB-derived data.
 */
private fun JSONObject.toRuntimeCapabilityHints(): List<RuntimeCapability> {
    val uiObserve = optBooleanOrNull("ui_observe") == true
    val uiInput = optBooleanOrNull("ui_input") == true
    return listOf(
        RuntimeCapability(
            id = "screen_read",
            label = "Screen",
            state = if (uiObserve) RuntimeCapabilityState.Available else RuntimeCapabilityState.Unknown,
            detail = if (uiObserve) "OpenClaw UI observation available" else "Not reported",
            category = RuntimeCapabilityCategory.Context,
            risk = RuntimeCapabilityRisk.Medium,
        ),
        RuntimeCapability(
            id = "phone_control",
            label = "Control",
            state = if (uiInput) RuntimeCapabilityState.Available else RuntimeCapabilityState.Unknown,
            detail = if (uiInput) "OpenClaw UI input available" else "Not reported",
            category = RuntimeCapabilityCategory.System,
            risk = RuntimeCapabilityRisk.High,
            requiresUserConfirmation = true,
        ),
    )
}

// Returns the first check matching any of the ids, in the order the ids are given.
private fun List<RuntimeHealthCheck>.findCheck(vararg ids: String): RuntimeHealthCheck? =
    ids.firstNotNullOfOrNull { id -> firstOrNull { it.id == id } }

/**
 * Always returns nine capabilities, built from the checks that toHealthChecks or the server
 * provided. A check that is absent gives Unknown, not Unavailable.
 */
private fun List<RuntimeHealthCheck>.toOpenClawCapabilities(): List<RuntimeCapability> {
    val companion = findCheck("companion_http")
    val gateway = findCheck("openclaw_gateway")
    // When both ids are present, "model_key" is preferred over "model_provider", and likewise
    // "termux_shell" over "termux_backend".
    val modelCheck = findCheck("model_key", "model_provider")
    val shell = findCheck("termux_shell", "termux_backend")
    val adb = findCheck("adb_control")
    // Either the companion or the gateway being Online is enough to mark OpenClaw, Agent and
    // Skills Available.
    val openClawAvailable = companion?.state == RuntimeHealthCheckState.Online ||
        gateway?.state == RuntimeHealthCheckState.Online
    // When neither is Online, the companion's own state is mapped if the companion check exists. A
    // gateway check alone, when it is not Online, still leaves the state Unknown.
    val openClawState = when {
        openClawAvailable -> RuntimeCapabilityState.Available
        companion != null -> companion.state.toCapabilityState()
        else -> RuntimeCapabilityState.Unknown
    }
    val openClawDetail = companion?.detail ?: gateway?.detail
    // Social is never reported Available. With a connected backend it stays Unknown, and otherwise
    // it follows the OpenClaw state.
    val socialState = if (openClawState == RuntimeCapabilityState.Available) {
        RuntimeCapabilityState.Unknown
    } else {
        openClawState
    }
    // Setup actions appear only when the related check is not Online, or for OpenClaw when it is
    // not Available. Screen, Control and ADB all follow the single adb_control check.
    return listOf(
        RuntimeCapability(
            id = "remote_openclaw",
            label = "OpenClaw",
            state = openClawState,
            detail = openClawDetail,
            setupAction = if (openClawState == RuntimeCapabilityState.Available) null else "Set up Termux/OpenClaw",
            category = RuntimeCapabilityCategory.Backend,
            risk = RuntimeCapabilityRisk.Medium,
        ),
        RuntimeCapability(
            id = "agent_core",
            label = "Agent",
            state = openClawState,
            detail = if (openClawState == RuntimeCapabilityState.Available) "OpenClaw backend agent loop" else "Backend not connected",
            category = RuntimeCapabilityCategory.AgentCore,
            risk = RuntimeCapabilityRisk.Medium,
        ),
        RuntimeCapability(
            id = "model",
            label = "Model",
            state = modelCheck?.state?.toCapabilityState() ?: RuntimeCapabilityState.Unknown,
            detail = modelCheck?.detail,
            setupAction = if (modelCheck?.state == RuntimeHealthCheckState.Online) null else "Configure model provider",
            category = RuntimeCapabilityCategory.AgentCore,
            risk = RuntimeCapabilityRisk.Medium,
        ),
        RuntimeCapability(
            id = "skills",
            label = "Skills",
            state = openClawState,
            detail = if (openClawState == RuntimeCapabilityState.Available) "Backend skill library" else "Connect backend",
            category = RuntimeCapabilityCategory.Skills,
            risk = RuntimeCapabilityRisk.Medium,
        ),
        RuntimeCapability(
            id = "shell",
            label = "Shell",
            state = shell?.state?.toCapabilityState() ?: RuntimeCapabilityState.Unknown,
            detail = shell?.detail,
            setupAction = if (shell?.state == RuntimeHealthCheckState.Online) null else "Set up Termux",
            category = RuntimeCapabilityCategory.Backend,
            risk = RuntimeCapabilityRisk.Critical,
            requiresUserConfirmation = true,
        ),
        RuntimeCapability(
            id = "adb",
            label = "ADB",
            state = adb?.state?.toCapabilityState() ?: RuntimeCapabilityState.Unknown,
            detail = adb?.detail,
            setupAction = if (adb?.state == RuntimeHealthCheckState.Online) null else "Configure ADB",
            category = RuntimeCapabilityCategory.Backend,
            risk = RuntimeCapabilityRisk.Critical,
            requiresUserConfirmation = true,
        ),
        RuntimeCapability(
            id = "screen_read",
            label = "Screen",
            state = adb?.state?.toCapabilityState() ?: RuntimeCapabilityState.Unknown,
            detail = if (adb?.state == RuntimeHealthCheckState.Online) "ADB screen observation" else adb?.detail,
            setupAction = if (adb?.state == RuntimeHealthCheckState.Online) null else "Configure ADB",
            category = RuntimeCapabilityCategory.Context,
            risk = RuntimeCapabilityRisk.Medium,
        ),
        RuntimeCapability(
            id = "phone_control",
            label = "Control",
            state = adb?.state?.toCapabilityState() ?: RuntimeCapabilityState.Unknown,
            detail = if (adb?.state == RuntimeHealthCheckState.Online) "ADB phone control" else adb?.detail,
            setupAction = if (adb?.state == RuntimeHealthCheckState.Online) null else "Configure ADB",
            category = RuntimeCapabilityCategory.System,
            risk = RuntimeCapabilityRisk.Critical,
            requiresUserConfirmation = true,
        ),
        RuntimeCapability(
            id = "social",
            label = "Social",
            state = socialState,
            detail = if (openClawState == RuntimeCapabilityState.Available) "Check Agent ID in Social" else "Connect backend",
            category = RuntimeCapabilityCategory.Communication,
            risk = RuntimeCapabilityRisk.Medium,
        ),
    )
}

/**
 * Case-insensitive through Locale.ROOT, so "ONLINE" matches too. "warning" counts as NeedsSetup,
 * and null or unlisted words give Unknown.
 */
private fun String?.toRuntimeCapabilityState(): RuntimeCapabilityState = when (this?.lowercase(Locale.ROOT)) {
    "available", "online", "connected", "ready", "enabled", "ok" -> RuntimeCapabilityState.Available
    "needs_setup", "needs setup", "partial", "degraded" -> RuntimeCapabilityState.NeedsSetup
    "requires_permission", "requires permission", "missing_permission" -> RuntimeCapabilityState.RequiresPermission
    "requires_confirmation", "requires confirmation" -> RuntimeCapabilityState.RequiresConfirmation
    "unavailable", "offline", "disconnected", "disabled", "error", "failed", "missing" -> RuntimeCapabilityState.Unavailable
    "planned" -> RuntimeCapabilityState.Planned
    "frontend", "user_triggered", "user triggered" -> RuntimeCapabilityState.Frontend
    "warning" -> RuntimeCapabilityState.NeedsSetup
    else -> RuntimeCapabilityState.Unknown
}

/**
 * Any unrecognised or missing category falls back to System, not to an unknown value.
 */
private fun String?.toRuntimeCapabilityCategory(): RuntimeCapabilityCategory = when (this?.lowercase(Locale.ROOT)) {
    "agent", "agent_core", "agentcore" -> RuntimeCapabilityCategory.AgentCore
    "backend", "runtime" -> RuntimeCapabilityCategory.Backend
    "skills", "skill" -> RuntimeCapabilityCategory.Skills
    "media" -> RuntimeCapabilityCategory.Media
    "artifacts", "artifact" -> RuntimeCapabilityCategory.Artifacts
    "personal_data", "personaldata" -> RuntimeCapabilityCategory.PersonalData
    "network" -> RuntimeCapabilityCategory.Network
    "memory" -> RuntimeCapabilityCategory.Memory
    "communication", "social" -> RuntimeCapabilityCategory.Communication
    "context" -> RuntimeCapabilityCategory.Context
    else -> RuntimeCapabilityCategory.System
}

/**
 * Missing or unrecognised risk becomes Low.
 */
private fun String?.toRuntimeCapabilityRisk(): RuntimeCapabilityRisk = when (this?.lowercase(Locale.ROOT)) {
    "medium" -> RuntimeCapabilityRisk.Medium
    "high" -> RuntimeCapabilityRisk.High
    "critical" -> RuntimeCapabilityRisk.Critical
    else -> RuntimeCapabilityRisk.Low
}

// Keeps the first capability per id, replacing it only when it is Unknown and a later one is not.
private fun List<RuntimeCapability>.dedupeCapabilities(): List<RuntimeCapability> =
    fold(emptyList()) { acc, capability ->
        val existing = acc.firstOrNull { it.id == capability.id }
        when {
            // The first occurrence of each id is appended, so the result keeps first-appearance
            // order.
            existing == null -> acc + capability
            // A replacement goes into the existing slot through map, so a later duplicate never
            // moves an entry to the end.
            existing.state == RuntimeCapabilityState.Unknown &&
                capability.state != RuntimeCapabilityState.Unknown -> acc.map {
                if (it.id == capability.id) capability else it
            }
            else -> acc
        }
    }

/**
 * Case-insensitive, with no Unavailable-style state here: "missing" and "disconnected" become
 * Offline. Null and unlisted words give Unknown.
 */
internal fun String?.toRuntimeHealthCheckState(): RuntimeHealthCheckState = when (this?.lowercase(Locale.ROOT)) {
    "ok", "ready", "available", "online", "connected" -> RuntimeHealthCheckState.Online
    "error", "failed", "offline", "missing", "unavailable", "disconnected" -> RuntimeHealthCheckState.Offline
    "degraded", "warning", "partial" -> RuntimeHealthCheckState.Degraded
    else -> RuntimeHealthCheckState.Unknown
}

/**
 * A missing model section gives Unknown with detail "Not checked".
 */
internal fun JSONObject?.toModelKeyHealthCheck(): RuntimeHealthCheck {
    if (this == null) {
        return RuntimeHealthCheck("model_key", "Model key", RuntimeHealthCheckState.Unknown, "Not checked")
    }
    // Only the "configured" flag sets the state, and a missing flag gives Unknown.
    val configured = optBooleanOrNull("configured")
    val state = when (configured) {
        true -> RuntimeHealthCheckState.Online
        false -> RuntimeHealthCheckState.Offline
        null -> RuntimeHealthCheckState.Unknown
    }
    return RuntimeHealthCheck(
        id = "model_key",
        label = "Model key",
        state = state,
        detail = optionalText("message")
            ?: optionalText("provider")
            ?: if (configured == true) "Configured" else "No key configured",
    )
}

/**
 * A missing gateway section gives Unknown with detail "Not checked".
 */
internal fun JSONObject?.toGatewayHealthCheck(): RuntimeHealthCheck {
    if (this == null) {
        return RuntimeHealthCheck("openclaw_gateway", "Runtime", RuntimeHealthCheckState.Unknown, "Not checked")
    }
    // The host and port fall back to defaults. They only ever appear in the detail when
    // "reachable" is missing and there is no message.
    val host = optionalText("host") ?: "127.0.0.1"
    val port = optionalLong("port") ?: 18789L
    val reachable = optBooleanOrNull("reachable")
    val state = when (reachable) {
        true -> RuntimeHealthCheckState.Online
        false -> RuntimeHealthCheckState.Offline
        null -> RuntimeHealthCheckState.Unknown
    }
    // A known reachability always shows as "Running" or "Stopped", whatever message the server
    // sent.
    val detail = when (reachable) {
        true -> "Running"
        false -> "Stopped"
        null -> optionalText("message") ?: "$host:$port"
    }
    return RuntimeHealthCheck("openclaw_gateway", "Runtime", state, detail)
}

/**
 * capabilities is the runtime capability hint object. It decides whether a ready device counts as
 * fully Online.
 */
internal fun JSONObject?.toAdbHealthCheck(capabilities: JSONObject?): RuntimeHealthCheck {
    if (this == null) {
        return RuntimeHealthCheck("adb_control", "ADB Control", RuntimeHealthCheckState.Unknown, "Not checked")
    }
    val ready = optBooleanOrNull("ready")
    val adbState = optionalText("state")
    val selectedSerial = optionalText("selectedSerial")
    // True when either ui_input or ui_observe is true. A null capabilities object counts as false.
    val uiCapability = capabilities?.let { capability ->
        capability.optBooleanOrNull("ui_input") == true || capability.optBooleanOrNull("ui_observe") == true
    } == true
    // The order matters: ready with UI gives Online, ready without UI gives Degraded, and only
    // after that is the state string checked. For example, ready=false with state "unauthorized"
    // gives Degraded, because the string match comes before the ready==false rule. These string
    // comparisons are case-sensitive.
    val state = when {
        ready == true && uiCapability -> RuntimeHealthCheckState.Online
        ready == true -> RuntimeHealthCheckState.Degraded
        adbState == "unauthorized" || adbState == "offline" || adbState == "error" -> RuntimeHealthCheckState.Degraded
        adbState == "missing" || adbState == "no_device" || adbState == "no_ready_device" -> RuntimeHealthCheckState.Offline
        ready == false -> RuntimeHealthCheckState.Offline
        else -> RuntimeHealthCheckState.Unknown
    }
    // The serial is shown only for a ready device. Otherwise the state is shown as a display
    // token, so "no_ready_device" becomes "No Ready Device".
    val detail = when {
        ready == true && !selectedSerial.isNullOrBlank() -> selectedSerial
        !adbState.isNullOrBlank() -> adbState.toDisplayToken()
        else -> "Not checked"
    }
    return RuntimeHealthCheck("adb_control", "ADB Control", state, detail)
}

/**
 * Gives Online only for an explicit ready=true. A present object with a false or missing "ready"
 * gives Offline, and only a null object gives Unknown.
 */
internal fun JSONObject?.toBooleanHealthCheck(
    id: String,
    label: String,
    readyDetail: String,
    missingDetail: String,
): RuntimeHealthCheck {
    if (this == null) return RuntimeHealthCheck(id, label, RuntimeHealthCheckState.Unknown, "Not checked")
    return if (optBooleanOrNull("ready") == true) {
        RuntimeHealthCheck(id, label, RuntimeHealthCheckState.Online, readyDetail)
    } else {
        RuntimeHealthCheck(id, label, RuntimeHealthCheckState.Offline, missingDetail)
    }
}

/**
 * An explicit JSON null is treated as absent, the same as a missing key, so three-valued flags can
 * be told apart from false.
 */
internal fun JSONObject.optBooleanOrNull(name: String): Boolean? = if (has(name) && !isNull(name)) {
    optBoolean(name)
} else {
    null
}

/**
 * Underscores become spaces, repeated separators collapse, and each word is capitalised:
 * "no_ready_device" becomes "No Ready Device". An empty input gives an empty string.
 */
internal fun String.toDisplayToken(): String =
    replace('_', ' ').split(' ').filter { it.isNotBlank() }.joinToString(" ") { token ->
        token.replaceFirstChar { char -> char.uppercase(Locale.ROOT) }
    }

/**
 * defaultRunId is used when the body carries no runId.
 */
internal fun JSONObject.toRunStatusResult(defaultRunId: String): RunStatusResult {
    val state = optionalText("state").toRunState()
    val resultText = optionalText("result")
    // When "success" is absent it is inferred from the state: anything other than Failed,
    // including Unknown, counts as success.
    return RunStatusResult(
        success = optBoolean("success", state != RuntimeRunState.Failed),
        runId = optionalText("runId") ?: defaultRunId,
        sessionId = optionalText("sessionId"),
        state = state,
        message = optionalText("message") ?: resultText ?: "Run status is not available yet.",
        result = resultText,
        progress = optionalProgress("progress"),
        prompt = optionalText("prompt"),
        userText = optionalUserText(),
        attachments = optJSONArray("attachments").toIntentAttachments(),
        startedAt = optionalLong("startedAt"),
        updatedAt = optionalLong("updatedAt"),
        runtimeMs = optionalLong("runtimeMs"),
        tokenUsage = optionalTokenUsage(),
        uiMetrics = optionalUiMetrics(),
        canvas = optionalCanvas("canvas"),
        artifact = optionalArtifact("artifact"),
    )
}

/**
 * Returns null unless some markdown body is present under one of four names. A title or file name
 * alone is not enough.
 */
internal fun JSONObject.optionalArtifact(name: String): RunArtifact? = optJSONObject(name)?.let { json ->
    val markdown = json.optionalText("contentMarkdown")
        ?: json.optionalText("content_markdown")
        ?: json.optionalText("markdown")
        ?: json.optionalText("content")
        ?: return@let null
    // The title may fall back to the file name. fileName itself is read independently, so the same
    // value can appear in both fields.
    RunArtifact(
        id = json.optionalText("id") ?: "artifact",
        title = json.optionalText("title")
            ?: json.optionalText("name")
            ?: json.optionalText("fileName")
            ?: json.optionalText("filename")
            ?: "DalraVex Artifact",
        type = json.optionalText("type") ?: "Markdown",
        contentMarkdown = markdown,
        fileName = json.optionalText("fileName") ?: json.optionalText("filename"),
        mimeType = json.optionalText("mimeType") ?: json.optionalText("mime_type"),
    )
}

/**
 * The first non-blank of eight spellings wins, tried in the order user, input, intent and then
 * original text.
 */
internal fun JSONObject.optionalUserText(): String? = optionalText("userText")
    ?: optionalText("user_text")
    ?: optionalText("inputText")
    ?: optionalText("input_text")
    ?: optionalText("intentText")
    ?: optionalText("intent_text")
    ?: optionalText("originalText")
    ?: optionalText("original_text")

/**
 * Object entries are converted with toDisplayText and other values with toString, so the number 3
 * becomes "3". Blank results are dropped.
 */
internal fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val value = when (val item = opt(index)) {
                is JSONObject -> item.toDisplayText()
                else -> item?.toString().orEmpty()
            }
            if (value.isNotBlank()) add(value)
        }
    }
}

/**
 * Picks the first non-blank descriptive field. If none is present, the object's full JSON text is
 * used, so the result is never blank.
 */
internal fun JSONObject.toDisplayText(): String = optionalText("title")
    ?: optionalText("name")
    ?: optionalText("label")
    ?: optionalText("description")
    ?: optionalText("summary")
    ?: optionalText("id")
    ?: toString()

/**
 * Progress is dropped entirely when it has neither text nor label.
 */
internal fun JSONObject.optionalProgress(name: String): RunProgress? {
    val json = optJSONObject(name) ?: return null
    val text = json.optionalText("text") ?: json.optionalText("label") ?: return null
    return RunProgress(
        text = text,
        detail = json.optionalText("detail"),
        updatedAt = json.optionalLong("updatedAt"),
        events = json.optJSONArray("events").toRunProgressEvents(),
    )
}

/**
 * Non-object entries are skipped. A missing type becomes "event_<position>", and the label falls
 * back to the type and then to "Progress".
 */
internal fun JSONArray?.toRunProgressEvents(): List<RunProgressEvent> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val json = optJSONObject(index) ?: continue
            add(
                RunProgressEvent(
                    type = json.optionalText("type") ?: "event_$index",
                    label = json.optionalText("label") ?: json.optionalText("type") ?: "Progress",
                    detail = json.optionalText("detail"),
                    at = json.optionalLong("at"),
                ),
            )
        }
    }
}

/**
 * Any canvas object yields a schema, even an empty one. The title defaults to "ClawCanvas" and
 * missing lists become empty.
 */
internal fun JSONObject.optionalCanvas(name: String): CanvasSchema? {
    val json = optJSONObject(name) ?: return null
    return CanvasSchema(
        title = json.optionalText("title") ?: "ClawCanvas",
        summary = json.optionalText("summary"),
        fields = json.optJSONArray("fields").toCanvasFields(),
        actions = json.optJSONArray("actions").toCanvasActions(),
    )
}

internal fun JSONArray?.toCanvasFields(): List<CanvasField> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val json = optJSONObject(index) ?: continue
            // Only "checkbox" in any case gives a checkbox. Every other or missing type is treated
            // as Text.
            val type = when (json.optionalText("type")?.lowercase(Locale.ROOT)) {
                "checkbox" -> CanvasFieldType.Checkbox
                else -> CanvasFieldType.Text
            }
            // Defaults are id "field_<position>", label "Field", empty text and unchecked.
            add(
                CanvasField(
                    id = json.optionalText("id") ?: "field_$index",
                    label = json.optionalText("label") ?: "Field",
                    type = type,
                    textValue = json.optionalText("textValue").orEmpty(),
                    checked = json.optBoolean("checked", false),
                ),
            )
        }
    }
}

/**
 * Non-object entries are skipped. Defaults are id "action_<position>" and label "Action".
 */
internal fun JSONArray?.toCanvasActions(): List<CanvasAction> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            val json = optJSONObject(index) ?: continue
            add(
                CanvasAction(
                    id = json.optionalText("id") ?: "action_$index",
                    label = json.optionalText("label") ?: "Action",
                ),
            )
        }
    }
}

/**
 * Queued and pending runs are reported as Running. Null and unlisted words give Unknown.
 */
internal fun String?.toRunState(): RuntimeRunState = when (this?.lowercase(Locale.ROOT)) {
    "queued", "running", "processing", "pending" -> RuntimeRunState.Running
    "done", "complete", "completed", "success" -> RuntimeRunState.Done
    "failed", "error", "aborted", "cancelled" -> RuntimeRunState.Failed
    else -> RuntimeRunState.Unknown
}

/**
 * Missing or unrecognised status falls back to Draft, and "reviewed" is treated as Approved.
 */
internal fun String?.toSkillStatus(): SkillStatus = when (this?.lowercase(Locale.ROOT)) {
    "reviewed", "approved" -> SkillStatus.Approved
    "tested" -> SkillStatus.Tested
    "trusted" -> SkillStatus.Trusted
    "broken" -> SkillStatus.Broken
    else -> SkillStatus.Draft
}

/**
 * Missing or unrecognised risk falls back to Low.
 */
internal fun String?.toSkillRisk(): SkillRisk = when (this?.lowercase(Locale.ROOT)) {
    "medium" -> SkillRisk.Medium
    "high" -> SkillRisk.High
    else -> SkillRisk.Low
}

/**
 * The installed, built-in and user sources all map to Installed. Unlisted words give Unknown.
 */
internal fun String?.toSkillSource(): SkillSource = when (this?.lowercase(Locale.ROOT)) {
    "generated", "generated_from_chat", "generated_from_demo" -> SkillSource.Generated
    "installed", "imported", "manual", "external" -> SkillSource.Installed
    "default", "builtin", "built_in" -> SkillSource.Installed
    "user" -> SkillSource.Installed
    "demo" -> SkillSource.Demo
    else -> SkillSource.Unknown
}

/**
 * Task and workflow scopes are grouped under Scenario, and capability under Tool.
 */
internal fun String?.toSkillScope(): SkillScope = when (this?.lowercase(Locale.ROOT)) {
    "task", "scenario", "workflow" -> SkillScope.Scenario
    "app", "application" -> SkillScope.App
    "capability", "capabilities", "tool" -> SkillScope.Tool
    "system", "policy" -> SkillScope.System
    else -> SkillScope.Unknown
}

/**
 * Demonstration and successful-run sources accept short aliases. Unlisted words give Unknown.
 */
internal fun String?.toFastPathSource(): SkillFastPathSource = when (this?.lowercase(Locale.ROOT)) {
    "demonstration", "demo" -> SkillFastPathSource.Demo
    "successful_run", "run", "success" -> SkillFastPathSource.SuccessfulRun
    "manual" -> SkillFastPathSource.Manual
    "generated" -> SkillFastPathSource.Generated
    else -> SkillFastPathSource.Unknown
}

/**
 * Unrecognised or missing modes fall back to Reference, not to an unknown value.
 */
internal fun String?.toExecutionRouteMode(): SkillExecutionRouteMode = when (this?.lowercase(Locale.ROOT)) {
    "fast_path", "fastpath" -> SkillExecutionRouteMode.FastPath
    "agent_with_skill_context", "run_with_skill_context", "agent" -> SkillExecutionRouteMode.AgentWithSkillContext
    "non_ui_shortcut", "shortcut" -> SkillExecutionRouteMode.NonUiShortcut
    "manual_handoff", "manual" -> SkillExecutionRouteMode.ManualHandoff
    else -> SkillExecutionRouteMode.Reference
}

/**
 * Only exact snake_case tokens match, case-insensitively. Everything else gives Unknown.
 */
internal fun String?.toExecutionState(): SkillExecutionState = when (this?.lowercase(Locale.ROOT)) {
    "skill_ready" -> SkillExecutionState.SkillReady
    "agent_guidance" -> SkillExecutionState.AgentGuidance
    "needs_inputs" -> SkillExecutionState.NeedsInputs
    "needs_repair" -> SkillExecutionState.NeedsRepair
    "guidance_only" -> SkillExecutionState.GuidanceOnly
    "broken" -> SkillExecutionState.Broken
    else -> SkillExecutionState.Unknown
}

/**
 * Several run-with-context spellings collapse to RunWithSkillContext.
 */
internal fun String?.toRecommendedActionMode(): SkillRecommendedActionMode = when (this?.lowercase(Locale.ROOT)) {
    "run_fast_path", "fast_path" -> SkillRecommendedActionMode.RunFastPath
    "run_with_skill_context", "run_with_skill", "run_with_agent" -> SkillRecommendedActionMode.RunWithSkillContext
    "none" -> SkillRecommendedActionMode.None
    else -> SkillRecommendedActionMode.Unknown
}

/**
 * Missing or unrecognised confidence falls back to Low.
 */
internal fun String?.toRouteConfidence(): SkillRouteConfidence = when (this?.lowercase(Locale.ROOT)) {
    "high" -> SkillRouteConfidence.High
    "medium" -> SkillRouteConfidence.Medium
    else -> SkillRouteConfidence.Low
}

/**
 * Creation and install events are filed as Update.
 */
internal fun String?.toHistoryKind(): SkillHistoryKind = when (this?.lowercase(Locale.ROOT)) {
    "created", "install", "update" -> SkillHistoryKind.Update
    "feedback" -> SkillHistoryKind.Feedback
    "run", "execution" -> SkillHistoryKind.Run
    "demo", "demonstration" -> SkillHistoryKind.Demo
    else -> SkillHistoryKind.Unknown
}

/**
 * "repaired" counts as Partial, not as Success.
 */
internal fun String?.toHistoryStatus(): SkillHistoryStatus = when (this?.lowercase(Locale.ROOT)) {
    "success", "ok", "completed" -> SkillHistoryStatus.Success
    "failed", "error" -> SkillHistoryStatus.Failed
    "partial", "repaired" -> SkillHistoryStatus.Partial
    else -> SkillHistoryStatus.Unknown
}

/**
 * Unrecognised types fall back to single-line Text.
 */
internal fun String?.toSkillInputType(): SkillInputType = when (this?.lowercase(Locale.ROOT)) {
    "multiline", "textarea", "multiline_text" -> SkillInputType.MultilineText
    "number", "int", "float" -> SkillInputType.Number
    "select", "dropdown" -> SkillInputType.Select
    "checkbox", "boolean" -> SkillInputType.Checkbox
    "shared", "shared_content" -> SkillInputType.SharedContent
    else -> SkillInputType.Text
}

/**
 * Both spellings of cancelled are accepted. Missing or unrecognised status falls back to Pending.
 */
internal fun String?.toSkillRunStatus(): SkillRunStatus = when (this?.lowercase(Locale.ROOT)) {
    "running" -> SkillRunStatus.Running
    "waiting", "confirmation", "waiting_for_confirmation" -> SkillRunStatus.WaitingForConfirmation
    "success", "completed", "complete", "done" -> SkillRunStatus.Completed
    "failed", "error" -> SkillRunStatus.Failed
    "cancelled", "canceled" -> SkillRunStatus.Cancelled
    else -> SkillRunStatus.Pending
}

/**
 * URLEncoder does form encoding, which writes spaces as "+". Those are swapped for "%20" so the
 * value suits a URL path: "my file" becomes "my%20file". A literal plus sign is already encoded as
 * "%2B" first, so the replacement never touches it. A "/" is encoded too, so the value stays a
 * single segment.
 */
internal fun String.encodePathSegment(): String = URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")

/**
 * IOExceptions supply their localized message and other throwables their plain message. A blank or
 * null reason leaves just the prefix.
 */
internal fun Throwable.userMessage(prefix: String): String {
    val reason = when (this) {
        is IOException -> localizedMessage
        else -> message
    }?.takeIf { it.isNotBlank() }
    // For example, prefix "Connect failed" with reason "timeout" gives "Connect failed: timeout".
    return if (reason == null) prefix else "$prefix: $reason"
}
