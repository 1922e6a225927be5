package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.accessibility.AccessibilityActionResult
import ai.dalravex.companion.accessibility.CompactUiNode
import ai.dalravex.companion.accessibility.UiTargetRequest
import ai.dalravex.companion.runtime.RuntimeHealth
import ai.dalravex.companion.runtime.RuntimeLogResult
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Runs the built-in runtime's tools. The specs come from LocalToolCatalog; the work goes through
 * the callbacks LocalAppRuntimeClient hands in, so each call reads the current stores, settings and
 * screen rather than values captured at construction. The llm_* tools are not here: the agent
 * loop runs them on the model client.
 */
internal class LocalToolRegistry(
    private val memoryContext: () -> String,
    private val promptMemoryContext: (String) -> String,
    private val currentScreen: (String) -> String,
    private val currentAppState: () -> String,
    private val searchMemory: (String) -> String,
    private val getMemory: (String) -> String,
    private val skillSummaries: () -> List<String>,
    private val latestArtifactContext: (String) -> String,
    private val latestArtifactAttachment: (String) -> LocalArtifact?,
    private val artifactListContext: (String) -> String,
    private val writeMemoryUserVisible: (String) -> String,
    private val saveResearchNote: (title: String, source: String?, content: String) -> String,
    private val writeWorkspaceArtifact: (title: String, content: String) -> String,
    private val deleteArtifact: (String) -> String,
    private val deleteExportedArtifact: (String) -> String,
    private val writeZipArchive: (title: String, query: String) -> String,
    private val shareArtifactFile: (title: String, content: String, to: String?, subject: String?, body: String?, target: String?) -> String,
    private val exportArtifactFile: (title: String, content: String) -> String,
    private val openArtifactFile: (String) -> String,
    private val exposePlanTool: () -> Boolean,
    private val exposeAdbDirectTools: () -> Boolean,
    private val exposeAndroidIntentActions: () -> Boolean,
    private val useAdbActionAcceleration: () -> Boolean,
    private val launchInstalledApp: (String) -> String,
    private val resolveLaunchPackage: (String) -> String?,
    private val launchAndroidIntent: (LocalAndroidIntentRequest) -> String,
    private val runtimeStatus: suspend () -> RuntimeHealth,
    private val runtimeLog: suspend () -> RuntimeLogResult,
    private val liveScreenshot: suspend () -> String,
    private val screenOcr: suspend (String) -> String,
    private val imageOcr: suspend (String) -> String,
    private val adbStatus: () -> String,
    private val adbShell: (String) -> String,
    private val adbConnected: () -> Boolean,
    private val screenSize: () -> Pair<Int, Int>?,
    private val locateUiTarget: (UiTargetRequest, Boolean) -> AccessibilityActionResult,
    private val clickUiTarget: suspend (UiTargetRequest) -> AccessibilityActionResult,
    private val typeUiText: (UiTargetRequest, String, Boolean) -> AccessibilityActionResult,
    private val pressUiKey: (String) -> AccessibilityActionResult,
    private val scrollUi: (UiTargetRequest, Boolean) -> AccessibilityActionResult,
    private val tapUiPoint: suspend (Int, Int) -> AccessibilityActionResult,
    private val swipeUiPoints: suspend (Int, Int, Int, Int, Long) -> AccessibilityActionResult,
    private val httpClient: OkHttpClient = defaultToolHttpClient(),
) {
    val tools: List<LocalToolSpec> = LocalToolCatalog.tools

    private val webCache = linkedMapOf<String, CachedWebFetch>()

    /**
     * The tools the experiment switches leave visible, read on every call so a switch applies to
     * the next turn.
     */
    fun visibleTools(): List<LocalToolSpec> = tools.filter { tool ->
        tool.id.isVisibleForExperimentSwitches(
            planToolEnabled = exposePlanTool(),
            adbDirectToolsEnabled = exposeAdbDirectTools(),
            androidIntentActionsEnabled = exposeAndroidIntentActions(),
        )
    }

    /**
     * Runs one call. An unknown id, or a failure inside a tool, comes back as output text for the
     * model to read rather than as an exception.
     */
    suspend fun execute(call: LocalToolCall, sourceText: String): LocalToolResult {
        val spec = LocalToolCatalog.spec(call.toolId)
            ?: return LocalToolResult(call.toolId, "Unknown tool `${call.toolId}`. Call `tool_search` with `all` for the tool list.")
        val input = call.input.trim()
        return runCatching { run(spec, input, sourceText) }
            .getOrElse { error -> LocalToolResult(spec.name, "${spec.name} failed: ${error.message ?: error.javaClass.simpleName}") }
    }

    private suspend fun run(spec: LocalToolSpec, input: String, sourceText: String): LocalToolResult {
        fun text(output: String) = LocalToolResult(spec.name, output)
        return when (spec.id) {
            "tool_search", "tool_search_code" -> text(LocalToolCatalog.catalogText(input, visibleTools()))
            "tool_describe" -> text(LocalToolCatalog.describeText(input, visibleTools()))
            "read_current_input", "read_shared_input", "read_user_selected_file", "extract_text_from_input" ->
                text(sourceText.takeForTool(SOURCE_TEXT_LIMIT))
            "classify_input" -> text(classifyInput(input.ifBlank { sourceText }))
            "url_metadata" -> text(urlMetadata(input.ifBlank { sourceText }))
            "fetch_url_text", "web_fetch" -> text(
                input.field("url").ifBlank { input }.urls().firstOrNull()?.let { fetchUrl(it) }
                    ?: "No URL found. Give an http or https URL.",
            )
            "web_research" -> text(webResearch(input, sourceText))
            "web_search" -> text("Web search has no search provider in the built-in runtime. Ask the user for a URL, then use `web_fetch`.")
            "ocr_image" -> text(imageOcr(input.ifBlank { sourceText }))
            "runtime_status", "heartbeat", "session_status" -> text(runtimeStatus().render())
            "runtime_log" -> text(runtimeLog().let { log -> log.text.ifBlank { log.message } }.takeForTool(SOURCE_TEXT_LIMIT))
            "memory_context" -> text(listOf(memoryContext(), promptMemoryContext(input.ifBlank { sourceText })).filter { it.isNotBlank() }.joinToString("\n\n").ifBlank { "No memory yet." })
            "memory_search" -> text(searchMemory(input.field("query").ifBlank { input }))
            "memory_get" -> text(getMemory(input.field("query", "id").ifBlank { input }))
            "memory_write_user_visible" -> text(writeMemoryUserVisible(input.field("text", "content").ifBlank { input }))
            "sessions_list", "sessions_history" -> text(memoryContext().ifBlank { "No earlier sessions." })
            "list_skills" -> text(skillSummaries().joinToString("\n") { "- $it" }.ifBlank { "No skills installed." })
            "create_artifact", "write", "export_artifact", "update_artifact", "edit", "apply_patch",
            "propose_skill", "update_skill_draft", "save_skill_draft" -> saveArtifact(spec, input)
            "list_artifacts" -> text(artifactListContext(input))
            "read_artifact", "read" -> LocalToolResult(spec.name, latestArtifactContext(input), artifactAttachment = latestArtifactAttachment(input))
            "delete_artifact" -> text(deleteArtifact(input.field("query", "title").ifBlank { input }))
            "delete_exported_artifact" -> text(deleteExportedArtifact(input.field("query", "title").ifBlank { input }))
            "create_zip_artifact" -> text(writeZipArchive(input.field("title").ifBlank { "workspace" }, input.field("query").ifBlank { if (input.startsWith("{")) "" else input }))
            "share_artifact" -> text(
                shareArtifactFile(
                    input.field("title").ifBlank { input },
                    input.field("content"),
                    input.field("to").ifBlank { null },
                    input.field("subject").ifBlank { null },
                    input.field("body").ifBlank { null },
                    input.field("target", "app").ifBlank { null },
                ),
            )
            "android_open_file" -> text(openArtifactFile(input.field("title", "query").ifBlank { input }))
            "accessibility_snapshot" -> text(currentScreen(input))
            "android_current_app" -> text(currentAppState())
            "accessibility_click" -> click(spec, input, visual = false)
            "android_visual_tap" -> click(spec, input, visual = true)
            "accessibility_tap" -> tap(spec, input)
            "accessibility_type_text" -> typeText(spec, input)
            "accessibility_press" -> press(spec, input)
            "accessibility_scroll" -> scroll(spec, input)
            "accessibility_swipe" -> swipe(spec, input)
            "android_live_screenshot" -> text(liveScreenshot())
            "android_screen_ocr", "android_visual_check" -> text(screenOcr(input.field("query", "text").ifBlank { input }))
            "android_run_mobile_plan" -> LocalMobilePlanRunner { toolId, toolInput -> execute(LocalToolCall(toolId, toolInput), sourceText) }.run(input)
            "android_open_app" -> text(launchInstalledApp(input.field("app", "package").ifBlank { input }))
            "adb_status" -> text(adbStatus())
            "adb_shell" -> text(adbCommand(AdbRegistryCommand("shell", input.field("command").ifBlank { input })))
            "adb_command_catalog" -> text(ADB_COMMANDS.joinToString("\n") { "- `${it.group}`: ${it.command}" })
            "adb_command" -> text(
                ADB_COMMANDS.firstOrNull { it.group == input.field("command", "name").ifBlank { input } }
                    ?.let { command -> adbCommand(command.copy(query = input.field("query").ifBlank { null })) }
                    ?: "Unknown ADB command. Call `adb_command_catalog` for the list.",
            )
            "android_system_setting" -> text(systemSetting(input))
            "open_url", "android_open_uri" -> text(openUri(input.field("url", "uri").ifBlank { input }))
            "android_open_store" -> text(openUri("market://details?id=${resolveLaunchPackage(input.field("app", "package").ifBlank { input }) ?: input}"))
            "android_open_maps" -> text(openUri("geo:0,0?q=${android.net.Uri.encode(input.field("query", "location").ifBlank { input })}"))
            "android_open_media" -> text(launchAndroidIntent(LocalAndroidIntentRequest(LocalAndroidIntentKind.ViewUri, uri = input.field("uri", "url").ifBlank { input }, mimeType = input.field("mimeType").ifBlank { null })))
            "android_open_settings" -> text(launchAndroidIntent(LocalAndroidIntentRequest(LocalAndroidIntentKind.Settings, settingsPage = input.field("page").ifBlank { input })))
            "android_share_text", "open_share_sheet", "message" -> text(launchAndroidIntent(LocalAndroidIntentRequest(LocalAndroidIntentKind.ShareText, text = input.field("text").ifBlank { input }, subject = input.field("subject").ifBlank { null })))
            "android_dial" -> text(launchAndroidIntent(LocalAndroidIntentRequest(LocalAndroidIntentKind.Dial, to = input.field("phone", "number").ifBlank { input })))
            "android_sms_draft" -> text(launchAndroidIntent(LocalAndroidIntentRequest(LocalAndroidIntentKind.Sms, to = input.field("phone", "to").ifBlank { null }, text = input.field("text", "body").ifBlank { input })))
            "android_email_draft" -> text(launchAndroidIntent(LocalAndroidIntentRequest(LocalAndroidIntentKind.Email, to = input.field("to", "email").ifBlank { null }, subject = input.field("subject").ifBlank { null }, text = input.field("body", "text").ifBlank { input })))
            "create_calendar_event" -> text(launchAndroidIntent(LocalAndroidIntentRequest(LocalAndroidIntentKind.Calendar, title = input.field("title").ifBlank { input }, location = input.field("location").ifBlank { null }, text = input.field("description").ifBlank { null })))
            "create_contact" -> text(launchAndroidIntent(LocalAndroidIntentRequest(LocalAndroidIntentKind.Contact, title = input.field("name").ifBlank { input }, phone = input.field("phone").ifBlank { null }, email = input.field("email").ifBlank { null })))
            "run_app_intent" -> text(openUri(input.field("uri", "url").ifBlank { input }))
            "ask_user", "show_choice", "show_approval", "show_form_for_confirmation" ->
                text("The built-in runtime cannot pause a run for input. Put this in the final answer; the user replies in the next message:\n$input")
            "update_plan", "goal" -> text("Noted:\n$input")
            else -> text("`${spec.id}` is not available in the built-in runtime on this device.")
        }
    }

    private fun saveArtifact(spec: LocalToolSpec, input: String): LocalToolResult {
        val title = input.field("title", "name", "filename").ifBlank { spec.name }
        val content = input.field("content", "markdown", "text", "body").ifBlank { input }
        val output = if (spec.id == "export_artifact") exportArtifactFile(title, content) else writeWorkspaceArtifact(title, content)
        return LocalToolResult(spec.name, output, artifactType = LocalArtifactType.Markdown, artifactAttachment = latestArtifactAttachment(title))
    }

    // Phone actions. With ADB acceleration on and a device connected an action goes through
    // `input` first; without it, or when ADB fails, through Accessibility. Every result carries
    // uiAction, dispatchSucceeded only when the action was dispatched, and the screen before it.

    /**
     * A ref, text or id clicks that node; coordinates alone tap there. android_visual_tap falls
     * back to an OCR match of the query when Accessibility finds no node.
     */
    private suspend fun click(spec: LocalToolSpec, input: String, visual: Boolean): LocalToolResult {
        val request = input.uiTargetRequest("query", "text", "target", "label")
        val before = uiStateBefore()
        if (request.isEmpty) {
            val point = point(input, "x", "y", "xRatio", "yRatio")
                ?: return uiResult(spec, before, AccessibilityActionResult(false, "Give a snapshot ref, text, resourceId, or x and y of the target."), LocalUiActionTransport.Accessibility, LocalUiActionConfidence.Uncertain)
            return tapAt(spec, before, point, LocalUiActionTransport.Accessibility)
        }
        if (adbAccelerated()) {
            locateUiTarget(request, false).target?.let { node ->
                if (adbInput("input tap ${node.bounds.centerX()} ${node.bounds.centerY()}") != null) {
                    return uiResult(spec, before, AccessibilityActionResult(true, "Tapped ${node.summary(request)} with ADB.", node), LocalUiActionTransport.Adb, LocalUiActionConfidence.TrustedTransport)
                }
            }
        }
        val clicked = clickUiTarget(request)
        if (!visual || clicked.target != null || request.query.isBlank()) {
            return uiResult(spec, before, clicked, LocalUiActionTransport.Accessibility, LocalUiActionConfidence.ResolvedTarget)
        }
        val ocr = screenOcr(request.query)
        val center = OCR_CENTER.find(ocr)?.destructured?.let { (x, y) -> x.toInt() to y.toInt() }
            ?: return uiResult(
                spec,
                before,
                clicked.copy(message = "${clicked.message}\nOCR did not locate \"${request.query}\" either:\n${ocr.takeForTool(OCR_EXCERPT_LIMIT)}"),
                LocalUiActionTransport.Accessibility,
                LocalUiActionConfidence.ResolvedTarget,
            )
        return tapAt(spec, before, center, LocalUiActionTransport.OcrCoordinate, "OCR located \"${request.query}\". ")
    }

    private suspend fun tap(spec: LocalToolSpec, input: String): LocalToolResult {
        val before = uiStateBefore()
        val point = point(input, "x", "y", "xRatio", "yRatio")
            ?: return uiResult(spec, before, AccessibilityActionResult(false, "Give x and y, or xRatio and yRatio while Accessibility is connected."), LocalUiActionTransport.Accessibility, LocalUiActionConfidence.Uncertain)
        return tapAt(spec, before, point, LocalUiActionTransport.Accessibility)
    }

    private suspend fun tapAt(
        spec: LocalToolSpec,
        before: LocalUiState,
        point: Pair<Int, Int>,
        transport: LocalUiActionTransport,
        prefix: String = "",
    ): LocalToolResult {
        val (x, y) = point
        if (adbInput("input tap $x $y") != null) {
            return uiResult(spec, before, AccessibilityActionResult(true, "${prefix}Tapped ($x, $y) with ADB."), LocalUiActionTransport.Adb, LocalUiActionConfidence.TrustedTransport)
        }
        val tapped = tapUiPoint(x, y)
        return uiResult(spec, before, tapped.copy(message = prefix + tapped.message), transport, LocalUiActionConfidence.Uncertain)
    }

    /**
     * Types into the named field, else the focused one. ADB types into the focused field, so a
     * named field is tapped first, and replace deletes its value before typing.
     */
    private suspend fun typeText(spec: LocalToolSpec, input: String): LocalToolResult {
        val json = input.startsWith("{")
        val text = if (json) input.field("text", "value") else input
        val request = if (json) input.uiTargetRequest("target", "query") else UiTargetRequest()
        val replace = input.field("replace").toBoolean()
        val before = uiStateBefore()
        if (text.isEmpty()) {
            return uiResult(spec, before, AccessibilityActionResult(false, "Give the text to type."), LocalUiActionTransport.Accessibility, LocalUiActionConfidence.Uncertain, LocalUiVerificationPolicy.GoalBoundary)
        }
        adbTypeText(request, text, replace)?.let { typed ->
            return uiResult(spec, before, typed, LocalUiActionTransport.Adb, LocalUiActionConfidence.TrustedTransport, LocalUiVerificationPolicy.GoalBoundary)
        }
        val typed = typeUiText(request, text, replace)
        // A value read back from the field is the action's own postcondition.
        val policy = if (typed.observedText != null) LocalUiVerificationPolicy.None else LocalUiVerificationPolicy.GoalBoundary
        return uiResult(spec, before, typed, LocalUiActionTransport.Accessibility, LocalUiActionConfidence.ResolvedTarget, policy)
    }

    private fun adbTypeText(request: UiTargetRequest, text: String, replace: Boolean): AccessibilityActionResult? {
        if (!adbAccelerated()) return null
        // `input text` takes printable ASCII only; anything else is left to Accessibility.
        val escaped = text.adbInputText() ?: return null
        val field = if (request.isEmpty) null else locateUiTarget(request, true).target ?: return null
        // Without a named field the value to replace is unknown.
        if (replace && field == null) return null
        val existingLength = field?.node?.takeUnless { it.isShowingHintText }?.text?.length ?: 0
        val commands = buildList {
            field?.let { add("input tap ${it.bounds.centerX()} ${it.bounds.centerY()}") }
            if (replace && existingLength > 0) {
                add("input keyevent KEYCODE_MOVE_END")
                add("input keyevent ${List(existingLength) { "KEYCODE_DEL" }.joinToString(" ")}")
            }
            add("input text $escaped")
        }
        adbInput(commands.joinToString(" && ")) ?: return null
        return AccessibilityActionResult(
            dispatched = true,
            message = "Typed into ${field?.summary(request) ?: "the focused field"} with ADB.",
            target = field,
            wroteIntoEmptyEditable = field != null && existingLength == 0,
        )
    }

    private fun press(spec: LocalToolSpec, input: String): LocalToolResult {
        val key = input.field("key", "action").ifBlank { input }
        val before = uiStateBefore()
        ADB_KEYS[key.trim().lowercase().replace(Regex("[\\s-]+"), "_")]?.let { command ->
            if (adbInput(command) != null) {
                return uiResult(spec, before, AccessibilityActionResult(true, "Pressed ${key.trim()} with ADB."), LocalUiActionTransport.Adb, LocalUiActionConfidence.TrustedTransport, LocalUiVerificationPolicy.GoalBoundary)
            }
        }
        return uiResult(spec, before, pressUiKey(key), LocalUiActionTransport.Accessibility, LocalUiActionConfidence.TrustedTransport, LocalUiVerificationPolicy.GoalBoundary)
    }

    /** Plain text is a direction, or else a query of the area to scroll forward. */
    private fun scroll(spec: LocalToolSpec, input: String): LocalToolResult {
        val json = input.startsWith("{")
        val plainDirection = !json && input.lowercase() in SCROLL_DIRECTIONS
        val direction = if (json) input.field("direction") else input.takeIf { plainDirection }.orEmpty()
        val request = when {
            json -> input.uiTargetRequest("query", "target", "text")
            plainDirection -> UiTargetRequest()
            else -> input.uiTargetRequest()
        }
        val forward = direction.lowercase() !in BACKWARD_DIRECTIONS
        val before = uiStateBefore()
        return uiResult(spec, before, scrollUi(request, forward), LocalUiActionTransport.Accessibility, LocalUiActionConfidence.ResolvedTarget)
    }

    private suspend fun swipe(spec: LocalToolSpec, input: String): LocalToolResult {
        val before = uiStateBefore()
        val start = point(input, "startX", "startY", "startXRatio", "startYRatio")
        val end = point(input, "endX", "endY", "endXRatio", "endYRatio")
        if (start == null || end == null) {
            return uiResult(spec, before, AccessibilityActionResult(false, "Give startX, startY, endX and endY, or the same names with Ratio."), LocalUiActionTransport.Accessibility, LocalUiActionConfidence.Uncertain)
        }
        val durationMs = input.field("durationMs", "duration").toLongOrNull() ?: SWIPE_DURATION_MS
        if (adbInput("input swipe ${start.first} ${start.second} ${end.first} ${end.second} $durationMs") != null) {
            return uiResult(spec, before, AccessibilityActionResult(true, "Swiped (${start.first}, ${start.second}) to (${end.first}, ${end.second}) with ADB."), LocalUiActionTransport.Adb, LocalUiActionConfidence.TrustedTransport)
        }
        val swiped = swipeUiPoints(start.first, start.second, end.first, end.second, durationMs)
        return uiResult(spec, before, swiped, LocalUiActionTransport.Accessibility, LocalUiActionConfidence.Uncertain)
    }

    /** The screen as the next check compares it: the indexed Accessibility summary. */
    private fun uiStateBefore(): LocalUiState =
        LocalUiState(observationId = System.currentTimeMillis(), accessibilityState = currentScreen(""))

    private fun uiResult(
        spec: LocalToolSpec,
        before: LocalUiState,
        result: AccessibilityActionResult,
        transport: LocalUiActionTransport,
        confidence: LocalUiActionConfidence,
        policy: LocalUiVerificationPolicy = LocalUiVerificationPolicy.EffectAtCompletion,
    ): LocalToolResult = LocalToolResult(
        title = spec.name,
        output = result.message,
        uiActionBeforeState = before.render().ifBlank { null },
        uiAction = LocalUiActionResult(
            dispatchSucceeded = result.dispatched,
            transport = transport,
            confidence = confidence,
            verificationPolicy = policy,
            beforeState = before,
            observedPostcondition = result.observedText,
            wroteIntoEmptyEditable = result.wroteIntoEmptyEditable,
            wroteIntoFreshEditableSurface = result.wroteIntoFreshEditableSurface,
        ),
    )

    private fun adbAccelerated(): Boolean = useAdbActionAcceleration() && adbConnected()

    /** The command's output, or null when ADB is not in use or the command failed. */
    private fun adbInput(command: String): String? {
        if (!adbAccelerated()) return null
        return runCatching { adbShell(command) }.getOrNull()?.takeUnless { ADB_INPUT_FAILURE.containsMatchIn(it) }
    }

    /** x and y as given, else the ratios of the screen; null when neither pair is usable. */
    private fun point(input: String, xKey: String, yKey: String, xRatioKey: String, yRatioKey: String): Pair<Int, Int>? {
        val x = input.field(xKey).toFloatOrNull()
        val y = input.field(yKey).toFloatOrNull()
        if (x != null && y != null) return x.roundToInt() to y.roundToInt()
        val xRatio = input.field(xRatioKey).toFloatOrNull() ?: return null
        val yRatio = input.field(yRatioKey).toFloatOrNull() ?: return null
        val (width, height) = screenSize() ?: return null
        return (xRatio * width).roundToInt() to (yRatio * height).roundToInt()
    }

    private fun openUri(uri: String): String =
        launchAndroidIntent(LocalAndroidIntentRequest(LocalAndroidIntentKind.ViewUri, uri = uri.trim()))

    private fun adbCommand(command: AdbRegistryCommand): String =
        runCatching { command.formatOutput(adbShell(command.command)) }
            .getOrElse { error -> "ADB command failed: ${error.message ?: error.javaClass.simpleName}" }

    /**
     * Reads a setting ("namespace key"), or with a value writes it and reads it back to verify.
     */
    private fun systemSetting(input: String): String {
        val parts = input.field("setting").ifBlank { input }.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (parts.size < 2 || parts[0] !in setOf("system", "secure", "global")) {
            return "Give `namespace key [value]`, where namespace is system, secure or global."
        }
        val commands = if (parts.size >= 3) {
            listOf(
                AdbSettingCommand("Write ${parts[1]}", "settings put ${parts[0]} ${parts[1]} ${parts[2]}"),
                AdbSettingCommand("Verify ${parts[1]}", "settings get ${parts[0]} ${parts[1]}", expectedValue = parts[2]),
            )
        } else {
            listOf(AdbSettingCommand("Read ${parts[1]}", "settings get ${parts[0]} ${parts[1]}"))
        }
        val lines = mutableListOf<String>()
        for (command in commands) {
            val output = runCatching { adbShell(command.command) }
                .getOrElse { error -> return (lines + "${command.label} failed: ${error.message}").joinToString("\n") }
            val failure = command.verificationFailure(output)
            lines += if (failure != null) "${command.label}: $failure" else "${command.label}: ${output.trim().ifBlank { "done" }.takeForTool(400)}"
        }
        return lines.joinToString("\n")
    }

    private fun classifyInput(text: String): String = when {
        text.urls().isNotEmpty() -> "Input type: url_or_web"
        text.contains("local path:", ignoreCase = true) -> "Input type: attachment"
        else -> "Input type: text"
    }

    private fun urlMetadata(text: String): String =
        text.urls().joinToString("\n") { url ->
            val parsed = runCatching { URI(url) }.getOrNull()
            "- $url (host: ${parsed?.host ?: "unknown"}, path: ${parsed?.path?.ifBlank { "/" } ?: "/"})"
        }.ifBlank { "No URL found." }

    private suspend fun webResearch(input: String, sourceText: String): String {
        val urls = input.ifBlank { sourceText }.urls().take(3)
        if (urls.isEmpty()) return "Web research needs a URL in the task or input; the built-in runtime has no search provider."
        val notes = urls.map { fetchUrl(it) }.joinToString("\n\n---\n\n")
        val saved = saveResearchNote(input.field("title").ifBlank { "" }, urls.first(), notes)
        return "$notes\n\n$saved"
    }

    /**
     * Fetches a page once per run of the app; a repeat of the same URL is answered from the cache.
     */
    private suspend fun fetchUrl(url: String): String {
        webCache[url]?.let { return it.render(cached = true) }
        val fetched = withContext(Dispatchers.IO) {
            httpClient.newCall(Request.Builder().url(url).header("User-Agent", "DalraVex/1.0").get().build()).execute().use { response ->
                val body = response.body?.string().orEmpty().take(MAX_PAGE_CHARS)
                val contentType = response.header("Content-Type").orEmpty()
                val html = contentType.contains("html", ignoreCase = true) || body.trimStart().startsWith("<")
                CachedWebFetch(
                    url = url,
                    host = response.request.url.host,
                    httpStatus = response.code,
                    contentType = contentType.ifBlank { "unknown" },
                    title = if (html) Regex("(?is)<title[^>]*>(.*?)</title>").find(body)?.groupValues?.get(1)?.htmlText().orEmpty() else "",
                    description = if (html) Regex("(?is)<meta[^>]+name=[\"']description[\"'][^>]+content=[\"']([^\"']*)").find(body)?.groupValues?.get(1)?.htmlText().orEmpty() else "",
                    headings = if (html) Regex("(?is)<h[1-3][^>]*>(.*?)</h[1-3]>").findAll(body).map { it.groupValues[1].htmlText() }.filter { it.isNotBlank() }.toList() else emptyList(),
                    text = if (html) body.htmlText() else body,
                    fetchedAtMs = System.currentTimeMillis(),
                )
            }
        }
        webCache[url] = fetched
        return fetched.render(cached = false)
    }

    private companion object {
        const val SOURCE_TEXT_LIMIT = 8_000
        const val MAX_PAGE_CHARS = 400_000
        const val SWIPE_DURATION_MS = 300L
        const val OCR_EXCERPT_LIMIT = 600
        val OCR_CENTER = Regex("center=\\((\\d+),(\\d+)\\)")
        /** `input` reports a bad command on its output instead of failing the shell call. */
        val ADB_INPUT_FAILURE = Regex("(?i)\\b(error|exception)\\b|usage:")
        val SCROLL_DIRECTIONS = setOf("forward", "backward", "down", "up", "next", "previous")
        val BACKWARD_DIRECTIONS = setOf("backward", "up", "previous")
        val ADB_KEYS = mapOf(
            "back" to "input keyevent KEYCODE_BACK",
            "home" to "input keyevent KEYCODE_HOME",
            "recents" to "input keyevent KEYCODE_APP_SWITCH",
            "notifications" to "cmd statusbar expand-notifications",
            "quick_settings" to "cmd statusbar expand-settings",
            "enter" to "input keyevent KEYCODE_ENTER",
        )

        /**
         * The fixed, read-only commands `adb_command` may run by name.
         */
        val ADB_COMMANDS = listOf(
            AdbRegistryCommand("current_activity", "dumpsys activity activities", outputKind = "activity"),
            AdbRegistryCommand("window_focus", "dumpsys window windows", outputKind = "window"),
            AdbRegistryCommand("packages", "pm list packages", outputKind = "packages"),
            AdbRegistryCommand("properties", "getprop", outputKind = "list"),
            AdbRegistryCommand("battery", "dumpsys battery"),
        )
    }
}

private fun RuntimeHealth.render(): String = buildString {
    append("Status: ${status.label}\n")
    append(message)
    stage?.let { append("\nStage: $it") }
    checks.forEach { check -> append("\n- ${check.label}: ${check.state.name}${check.detail?.let { " ($it)" }.orEmpty()}") }
}

/**
 * The first non-blank value among the keys when the input is a JSON object, else "".
 */
private fun String.field(vararg keys: String): String {
    if (!trimStart().startsWith("{")) return ""
    val json = runCatching { JSONObject(this) }.getOrNull() ?: return ""
    return keys.firstNotNullOfOrNull { key -> json.optString(key).trim().takeIf { it.isNotBlank() } }.orEmpty()
}

/**
 * A ref, query, id and role from a JSON input (the query under the first of queryKeys given), or
 * plain text as a ref when it looks like one, else as the query. A query that is a ref counts as
 * the ref.
 */
private fun String.uiTargetRequest(vararg queryKeys: String): UiTargetRequest {
    if (!trimStart().startsWith("{")) {
        val plain = trim()
        return if (SNAPSHOT_REF.matches(plain)) UiTargetRequest(ref = plain) else UiTargetRequest(query = plain)
    }
    val query = field(*queryKeys)
    val ref = field("ref").ifBlank { query.takeIf { SNAPSHOT_REF.matches(it) }.orEmpty() }
    return UiTargetRequest(
        ref = ref,
        query = query.takeUnless { it == ref }.orEmpty(),
        resourceId = field("resourceId", "id"),
        role = field("role").ifBlank { null },
        preferredXRatio = field("xRatio").toFloatOrNull(),
        preferredYRatio = field("yRatio").toFloatOrNull(),
    )
}

private val SNAPSHOT_REF = Regex("(?i)[niat]\\d+")

/** `ref "label"` for a tool's output. */
private fun CompactUiNode.summary(request: UiTargetRequest): String =
    "${request.ref.ifBlank { "n$id" }} \"$label\" at ${pointText()}"

/**
 * The text escaped for `input text`: spaces as %s, shell characters behind a backslash. Null for
 * text `input` can't type (outside printable ASCII).
 */
private fun String.adbInputText(): String? {
    if (isEmpty() || any { it.code !in 0x20..0x7e }) return null
    return buildString {
        this@adbInputText.forEach { char ->
            when {
                char == ' ' -> append("%s")
                char.isLetterOrDigit() -> append(char)
                else -> append('\\').append(char)
            }
        }
    }
}

private fun String.urls(): List<String> =
    Regex("https?://[^\\s<>\"'`)\\]]+").findAll(this).map { it.value.trimEnd('.', ',', ';', ':', '!', '?') }.distinct().toList()

private fun String.htmlText(): String =
    replace(Regex("(?is)<(script|style|noscript)[^>]*>.*?</\\1>"), " ")
        .replace(Regex("(?s)<[^>]+>"), " ")
        .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
        .replace(Regex("\\s+"), " ")
        .trim()

private fun defaultToolHttpClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()
