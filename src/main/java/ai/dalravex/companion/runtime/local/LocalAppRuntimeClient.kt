/*
 * Runs the agent runtime inside the Android app: submitIntent saves a Running run in
 * LocalRuntimeStore and launches executeRun on an IO coroutine. executeRun routes the task to a
 * fast-path replay, a skill-guided plan or the plain agent, then writes the answer, events, tokens
 * and any artifact back onto that run. Status and history queries read the store, merged with a
 * skill-run index held in memory and in SharedPreferences. Tool callbacks reach the accessibility
 * service, the artifact, memory and ADB stores, and intents built here. Top-level functions score
 * request text for automatic skill routing, read `Label: value` directives and normalise app names
 * and screen queries.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import ai.dalravex.companion.model.RuntimeConnectionStatus
import ai.dalravex.companion.runtime.AgentConversationListResult
import ai.dalravex.companion.runtime.AgentConversationMessagesResult
import ai.dalravex.companion.runtime.AgentInboxFetchResult
import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.IntentSubmitResult
import ai.dalravex.companion.runtime.NostrContact
import ai.dalravex.companion.runtime.NostrInboxResult
import ai.dalravex.companion.runtime.NostrSetupResult
import ai.dalravex.companion.runtime.NostrStatusResult
import ai.dalravex.companion.runtime.RunArtifact
import ai.dalravex.companion.runtime.RunProgress
import ai.dalravex.companion.runtime.RunProgressEvent
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeCapability
import ai.dalravex.companion.runtime.RuntimeCapabilityCategory
import ai.dalravex.companion.runtime.RuntimeCapabilityRisk
import ai.dalravex.companion.runtime.RuntimeCapabilityState
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeCommandResult
import ai.dalravex.companion.runtime.RuntimeHealth
import ai.dalravex.companion.runtime.RuntimeHealthCheck
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.runtime.RuntimeLogResult
import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillExecutionRouteMode
import ai.dalravex.companion.runtime.SkillExecutionState
import ai.dalravex.companion.runtime.SkillFastPath
import ai.dalravex.companion.runtime.SkillImportRecord
import ai.dalravex.companion.runtime.SkillPreviewPlan
import ai.dalravex.companion.runtime.SkillPreviewStep
import ai.dalravex.companion.runtime.SkillRecommendedAction
import ai.dalravex.companion.runtime.SkillRecommendedActionMode
import ai.dalravex.companion.runtime.SkillRisk
import ai.dalravex.companion.runtime.SkillRouteAutoRun
import ai.dalravex.companion.runtime.SkillRouteConfidence
import ai.dalravex.companion.runtime.SkillRouteResult
import ai.dalravex.companion.runtime.SkillRouteSuggestion
import ai.dalravex.companion.runtime.SkillRunStatus
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillShareResult
import ai.dalravex.companion.runtime.SkillStatus
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.TaskInstructionDirective
import ai.dalravex.companion.runtime.TerminalCommandResult
import ai.dalravex.companion.runtime.TerminalSessionResult
import ai.dalravex.companion.runtime.toCapabilityState
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One instance owns every local store and one coroutine scope. Runs, logs and experiment switches
 * all go through the shared `store`, so the tool registry, the agent executor and executeRun see
 * the same state. Construction only wires objects together and writes one log line; no run starts
 * until submitIntent is called.
 */
class LocalAppRuntimeClient(context: Context) : RuntimeClient {
    /**
     * Every store below is built from the application context, so the client keeps no reference to
     * whatever Activity or other short-lived Context was passed in.
     */
    private val appContext = context.applicationContext
    /**
     * Holds runs, the runtime log and the experiment switches, which this class reads again on
     * each call instead of caching them.
     */
    internal val store = LocalRuntimeStore(appContext)
    private val modelClient = LocalModelClient(appContext)
    private val ocrReader = LocalOcrReader(appContext)
    private val capabilityDetector = LocalCapabilityDetector(appContext)
    private val agentNetworkStore = LocalAgentNetworkStore(appContext)
    private val skillRegistry = LocalSkillRegistry(appContext)
    private val memoryStore = LocalMemoryStore(appContext)
    private val artifactStore = LocalArtifactStore(appContext)
    private val adbStore = LocalAdbStore(appContext)
    /**
     * Built over the same adbStore instance, so configuration saved there is what the client
     * connects with and what builtInAdbStatus reports.
     */
    private val adbClient = LocalAdbClient(adbStore)
    /**
     * SupervisorJob keeps one failed run coroutine from cancelling the others launched here, and
     * Dispatchers.IO moves the blocking store, file and network work of each run off the caller's
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * In-memory skill-run summaries keyed by run id, filled by rememberSkillRun. The map is empty
     * after a process restart, so readers also consult loadSkillRunIndex. It is listed first in
     * skillRunHistoryFor, so its copy of a run wins over the persisted one.
     */
    private val skillRuns = linkedMapOf<String, SkillRunSummary>()
    /**
     * A separate preferences file that holds the persisted skill-run index as one JSON array under
     * the key "skill_runs".
     */
    private val skillRunPrefs = appContext.getSharedPreferences("local_app_skill_runs", Context.MODE_PRIVATE)

    /**
     * Every tool is bound to a lambda rather than a value, so switches, the running state and the
     * screen are read when a tool runs, not when the client was built. Flag lambdas such as
     * exposePlanTool let the registry follow toggles made in Settings without being rebuilt.
     */
    private val toolRegistry = LocalToolRegistry(
        memoryContext = ::localMemoryContext,
        promptMemoryContext = { query -> memoryStore.promptContext(query) },
        currentScreen = { input ->
            val screenQuery = input.toScreenQueryInput()
            if (screenQuery != null && screenQuery.hasFilter) {
                // When the parsed input reports a filter, the accessibility service returns
                // matching nodes. Otherwise the summary below is used: a blank or generic request
                // such as "current screen" makes toScreenQueryInput return null and the summary
                // uses 60 rows, while any other text uses the parsed limit, which is 24 unless the
                // input set one.
                DalraVexAccessibilityService.currentScreenQuery(
                    screenQuery.query,
                    screenQuery.role,
                    screenQuery.limit,
                    screenQuery.actionableOnly
                )
            } else {
                DalraVexAccessibilityService.currentScreenSummary(screenQuery?.limit ?: 60, true)
            }
        },
        currentAppState = { DalraVexAccessibilityService.currentAppState() },
        searchMemory = { query -> memoryStore.search(query) },
        getMemory = { query -> memoryStore.get(query) },
        skillSummaries = { localSkillDetails().map { "${it.name}: ${it.description}" } },
        latestArtifactContext = { query -> artifactStore.latestArtifactContext(query) },
        latestArtifactAttachment = { query -> latestArtifactAttachment(query) },
        artifactListContext = { query -> artifactStore.artifactListContext(query) },
        writeMemoryUserVisible = { text -> memoryStore.writeVisible(text, "memory_write_user_visible") },
        saveResearchNote = { title, source, content ->
            if (store.allowAppLocalMemoryTools()) {
                // Saving is gated by the same Settings switch that controls executeRun's memory
                // context. A blank title falls back to the source, and a disabled switch returns a
                // message instead of throwing, so the tool reports the refusal as ordinary output.
                memoryStore.saveResourceMemory(title.ifBlank { source.orEmpty() }, source, content, "web_research")
            } else {
                "App-local memory is disabled in Settings. Research notes were not saved."
            }
        },
        writeWorkspaceArtifact = { title, content -> writeWorkspaceArtifact(title, content) },
        deleteArtifact = { query -> artifactStore.deleteArtifact(query) },
        deleteExportedArtifact = { query -> artifactStore.deleteExportedArtifact(query) },
        writeZipArchive = { title, query -> artifactStore.writeZipArchive(title, query) },
        shareArtifactFile = { title, content, to, subject, body, target ->
            shareArtifactFile(title, content, to, subject, body, target)
        },
        exportArtifactFile = { title, content -> exportArtifactFile(title, content) },
        openArtifactFile = { title -> openArtifactFile(title) },
        exposePlanTool = { store.exposePlanTool() },
        exposeAdbDirectTools = { store.exposeAdbDirectTools() },
        exposeAndroidIntentActions = { store.exposeAndroidIntentActions() },
        useAdbActionAcceleration = { store.useAdbActionAcceleration() },
        launchInstalledApp = { appTarget -> launchInstalledApp(appTarget) },
        resolveLaunchPackage = { appTarget -> androidPackageNameOrNull(resolveLaunchTarget(appTarget).packageOrComponent) },
        launchAndroidIntent = { request -> launchAndroidIntent(request) },
        runtimeStatus = { checkHealth() },
        runtimeLog = { getRuntimeLog() },
        liveScreenshot = { DalraVexAccessibilityService.takeScreenshot(appContext) },
        screenOcr = { query -> ocrReader.readCurrentScreen(query) { DalraVexAccessibilityService.takeScreenshot(appContext) } },
        imageOcr = { sourceText -> ocrReader.readFirstImageFromSource(sourceText) },
        adbStatus = { builtInAdbStatus() },
        adbShell = { command -> adbClient.shell(command) },
        adbConnected = { adbClient.connectedAddressOrNull() != null },
        screenSize = { DalraVexAccessibilityService.screenSize() },
        locateUiTarget = { request, editable -> DalraVexAccessibilityService.locateTarget(request, editable) },
        clickUiTarget = { request -> DalraVexAccessibilityService.clickTarget(request) },
        typeUiText = { request, text, replace -> DalraVexAccessibilityService.typeText(request, text, replace) },
        pressUiKey = { key -> DalraVexAccessibilityService.pressKey(key) },
        scrollUi = { request, forward -> DalraVexAccessibilityService.scroll(request, forward) },
        tapUiPoint = { x, y -> DalraVexAccessibilityService.tap(x, y) },
        swipeUiPoints = { startX, startY, endX, endY, durationMs -> DalraVexAccessibilityService.swipe(startX, startY, endX, endY, durationMs) },
    )
    /**
     * The six lambdas are positional and are evaluated by the executor whenever it reads them. It
     * therefore sees the current running flag, model configuration, ADB pairing and connection,
     * whether any app handles ACTION_VIEW, and whether this process has remembered a skill run.
     * Because all six have the same type, reordering them would still compile but would swap their
     * meanings.
     */
    private val agentExecutor = LocalAgentExecutor(
        toolRegistry,
        modelClient,
        { running },
        { modelClient.isConfigured() },
        { adbStore.pairedDeviceCount() > 0 },
        { adbClient.connectedAddressOrNull() != null },
        { capabilityDetector.hasIntent(Intent.ACTION_VIEW) },
        { skillRuns.isNotEmpty() },
    )

    @Volatile
    private var running = true
    /**
     * Property initializers run in declaration order before this block, so every store already
     * exists when the first log line is written.
     */
    init {
        store.appendLog("Android runtime initialized")
    }

    /**
     * Builds the plain-text report for the ADB status tool from the saved configuration.
     */
    private fun builtInAdbStatus(): String {
        val config = adbStore.load()
        return buildString {
            append("Built-in ADB: ")
            append(if (config.enabled) "enabled" else "disabled")
            append("\nEndpoint: ${config.endpoint}")
            // Only a positive timestamp is printed, and it appears as raw epoch milliseconds
            // rather than a formatted date.
            if (config.lastVerifiedAt > 0L) {
                append("\nLast verified: ${config.lastVerifiedAt}")
            }
            if (config.lastStatus.isNotBlank()) {
                // Long status text is cut to 800 characters to keep the tool output bounded.
                append("\nLast status: ${config.lastStatus.take(800)}")
            }
            append("\nMode: Termux-assisted Wireless debugging bootstrap, then classic ADB TCP client.")
        }
    }

    /**
     * Resolves the target through resolveLaunchTarget, then builds either an explicit launcher
     * intent for a `package/.Activity` component or the package's own launch intent, and reports
     * the outcome as text. Failures never throw to the tool: a blank target, an unparsable
     * component and any exception from startActivity all come back as messages.
     */
    private fun launchInstalledApp(target: String): String {
        val trimmed = target.trim()
        if (trimmed.isBlank()) {
            return "App package or component is empty."
        }
        val launchTarget = resolveLaunchTarget(trimmed)
        // Only a slash marks a component. resolveLaunchTarget passes such text through unchanged,
        // so this check and that one always agree.
        val intent = if (launchTarget.packageOrComponent.contains('/')) {
            val component = ComponentName.unflattenFromString(launchTarget.packageOrComponent)
                ?: return "Invalid component `$trimmed`. Use `package/.Activity` or a package name."
            Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                this.component = component
            }
        } else {
            // When the package declares no launcher activity, a bare MAIN/LAUNCHER intent
            // restricted to that package is tried instead, and startActivity decides whether
            // anything matches it.
            appContext.packageManager.getLaunchIntentForPackage(launchTarget.packageOrComponent)
                ?: Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    setPackage(launchTarget.packageOrComponent)
                }
        }.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        return runCatching {
            appContext.startActivity(intent)
            // The message names the resolved label and package only when resolution changed the
            // text, for example when a typed app label was matched to an installed app's package.
            if (launchTarget.packageOrComponent == trimmed) {
                "Launch requested for `$trimmed`."
            } else {
                "Launch requested for `${launchTarget.label}` (`${launchTarget.packageOrComponent}`)."
            }
        }.getOrElse { err ->
            "Unable to launch `$trimmed` (resolved as `${launchTarget.packageOrComponent}`): ${err.message ?: err.javaClass.simpleName}"
        }
    }

    /**
     * Tries exact routes before scanning installed launchers. Quoted or backticked input is
     * unwrapped, a component is kept as is, the known-name table is consulted, and then any
     * installed package with a launch intent is accepted. Only after that are launcher activities
     * compared by normalised label or package. When nothing matches, the text itself is returned
     * as both package and label, and the caller's launch attempt decides what happens.
     */
    private fun resolveLaunchTarget(target: String): AppLaunchTarget {
        val cleaned = target.trim().trim('`', '"', '\'')
        if (cleaned.contains('/')) return AppLaunchTarget(cleaned, cleaned)
        knownAppPackage(cleaned)?.let { return AppLaunchTarget(it, cleaned) }
        if (appContext.packageManager.getLaunchIntentForPackage(cleaned) != null) {
            return AppLaunchTarget(cleaned, cleaned)
        }
        // normalizedAppName drops case, punctuation and spaces, so "My Notes!" and "mynotes"
        // compare equal.
        val normalizedName = cleaned.normalizedAppName()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // A failing package query is treated as having no installed launchers rather than as an
        // error, which leaves the unchanged-text fallback at the end.
        val resolvedApps = runCatching {
            appContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }.getOrDefault(emptyList())
        // Exact label or package match first, then a partial label match for names of 3+ characters.
        val match = resolvedApps.firstOrNull { resolve ->
            resolve.loadLabel(appContext.packageManager).toString().normalizedAppName() == normalizedName ||
                resolve.activityInfo.packageName.normalizedAppName() == normalizedName
        } ?: resolvedApps.firstOrNull { resolve ->
            val label = resolve.loadLabel(appContext.packageManager).toString().normalizedAppName()
            // The partial pass needs at least three normalised characters and accepts containment
            // in either direction: "cal" matches a label normalised to "calendar", and
            // "calendarpro" also matches "calendar". The first resolved app in query order wins.
            normalizedName.length >= 3 && (label.contains(normalizedName) || normalizedName.contains(label))
        }
        // A matched app is returned by package only, so launchInstalledApp uses the package's
        // launch intent instead of the specific activity that matched.
        return if (match != null) {
            AppLaunchTarget(
                packageOrComponent = match.activityInfo.packageName,
                label = match.loadLabel(appContext.packageManager).toString().ifBlank { cleaned }
            )
        } else {
            AppLaunchTarget(cleaned, cleaned)
        }
    }

    /**
     * Turns a structured request into one Android intent per kind and starts it through
     * startIntentWithFallback. Each kind checks its own required field and returns a message early
     * when that field is blank. Optional extras are added only when non-blank, so the receiving
     * app shows its own defaults.
     */
    private fun launchAndroidIntent(request: LocalAndroidIntentRequest): String {
        // Settings pages whose name mentions accessibility are never opened directly. The user is
        // sent to the app's own disclosure screen first, and no intent is built.
        if (request.kind == LocalAndroidIntentKind.Settings &&
            request.settingsPage.requiresAccessibilityDisclosure()
        ) {
            return "Open DalraVex Settings and choose Accessibility to review the required disclosure before opening Android Accessibility settings."
        }
        val intent = when (request.kind) {
            LocalAndroidIntentKind.ViewUri -> {
                // An optional package pins the view to one app; without it, Android picks the
                // handler.
                val uri = request.uri?.takeUnless { it.isBlank() }
                    ?: return "Android intent needs a URL or URI."
                Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                    request.packageName?.takeIf { it.isNotBlank() }?.let { setPackage(it) }
                }
            }

            // settingsIntent maps the free-text page name onto a specific system settings screen.
            LocalAndroidIntentKind.Settings -> settingsIntent(request)
            // A plain-text share always goes through a chooser so the user picks the target. The
            // subject extra is set only when one is given.
            LocalAndroidIntentKind.ShareText -> {
                val text = request.text?.takeUnless { it.isBlank() }
                    ?: return "Share sheet needs text to share."
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                        request.subject?.takeUnless { it.isBlank() }?.let {
                            putExtra(Intent.EXTRA_SUBJECT, it)
                        }
                    },
                    request.title?.takeIf { it.isNotBlank() } ?: "Share with",
                )
            }

            // Shares a content URI and grants read access to the chosen app.
            // FLAG_GRANT_READ_URI_PERMISSION applies to an intent's data and ClipData, so the URI
            // is placed in ClipData as well as in EXTRA_STREAM. A recipient becomes a
            // single-element EXTRA_EMAIL array, and a package pins the share to one app.
            LocalAndroidIntentKind.ShareFile -> {
                val stream = request.streamUri?.takeUnless { it.isBlank() }
                    ?: return "Share sheet needs a file URI."
                val uri = Uri.parse(stream) ?: return "Share sheet needs a file URI."
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = request.mimeType?.takeUnless { it.isBlank() } ?: "text/plain"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        request.to?.takeUnless { it.isBlank() }?.let {
                            putExtra(Intent.EXTRA_EMAIL, arrayOf(it))
                        }
                        request.subject?.takeUnless { it.isBlank() }?.let {
                            putExtra(Intent.EXTRA_SUBJECT, it)
                        }
                        request.text?.takeUnless { it.isBlank() }?.let {
                            putExtra(Intent.EXTRA_TEXT, it)
                        }
                        request.packageName?.takeUnless { it.isBlank() }?.let { setPackage(it) }
                        clipData = ClipData.newUri(
                            appContext.contentResolver,
                            request.title ?: "DalraVex artifact",
                            uri,
                        )
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    },
                    request.title?.takeIf { it.isNotBlank() } ?: "Share file",
                )
            }

            // Refuses the request when the number is absent or filters down to nothing.
            LocalAndroidIntentKind.Dial -> {
                // Dial keeps only digits, +, * and #. For example, "+1 (20) 3-45" becomes
                // "+120345", and a name with no digits is refused.
                val phone = request.to?.filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
                    ?.takeUnless { it.isBlank() }
                    ?: return "Dial intent needs a phone number."
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
            }

            // Unlike dial, an empty number is allowed here. The composer then opens with "smsto:"
            // and no recipient, and the user fills one in.
            LocalAndroidIntentKind.Sms -> {
                val phone = request.to.orEmpty().filter { it.isDigit() || it == '+' || it == '*' || it == '#' }
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$phone")).apply {
                    // The body goes in the "sms_body" extra key, and only when the text is
                    // non-blank.
                    request.text.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra("sms_body", it)
                    }
                }
            }

            LocalAndroidIntentKind.Email -> {
                val to = request.to.orEmpty().trim()
                // The recipient is URI-encoded into the mailto address, so characters such as
                // spaces or & cannot break the URI. A blank recipient yields a plain "mailto:".
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Uri.encode(to)}")).apply {
                    request.subject.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(Intent.EXTRA_SUBJECT, it)
                    }
                    request.text.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(Intent.EXTRA_TEXT, it)
                    }
                }
            }

            // Opens the calendar's insert screen pre-filled. The title defaults to "New event",
            // and the begin, end and all-day extras are set only when the request carries them,
            // which leaves the rest to the calendar app.
            LocalAndroidIntentKind.Calendar -> {
                Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI).apply {
                    putExtra(CalendarContract.Events.TITLE, request.title?.takeUnless { it.isBlank() } ?: "New event")
                    request.text.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(CalendarContract.Events.DESCRIPTION, it)
                    }
                    request.location.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(CalendarContract.Events.EVENT_LOCATION, it)
                    }
                    request.beginTimeMillis?.let { putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it) }
                    request.endTimeMillis?.let { putExtra(CalendarContract.EXTRA_EVENT_END_TIME, it) }
                    request.allDay?.let { putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, it) }
                }
            }

            // Opens the contact insert screen. The request's title becomes the contact name, and
            // phone and email are added only when present.
            LocalAndroidIntentKind.Contact -> {
                Intent(Intent.ACTION_INSERT).apply {
                    type = ContactsContract.Contacts.CONTENT_TYPE
                    request.title.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(ContactsContract.Intents.Insert.NAME, it)
                    }
                    request.phone.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(ContactsContract.Intents.Insert.PHONE, it)
                    }
                    request.email.takeUnless { it.isNullOrBlank() }?.let {
                        putExtra(ContactsContract.Intents.Insert.EMAIL, it)
                    }
                }
            }

            LocalAndroidIntentKind.File -> {
                val uri = request.uri?.takeUnless { it.isBlank() }
                    ?: return "File intent needs a content://, file://, or web URI."
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(Uri.parse(uri), request.mimeType?.takeUnless { it.isBlank() } ?: "*/*")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
        }.apply {
            // Applied to every kind, choosers included, for the same reason as in
            // launchInstalledApp: the activity is started from the application context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Only the fallback URL, if any, is passed on, because the request's other fields are
        // already in the intent.
        return startIntentWithFallback(intent, request.fallbackUri)
    }

    /**
     * Gets a file through artifactForHandoff, which writes a new one when content is given, then
     * shares it as a file through launchAndroidIntent. An explicit `to` wins. Otherwise `target`
     * becomes the recipient only when it looks like an email address, and a target naming the
     * recognised mail app pins the share to that app's package.
     */
    private fun shareArtifactFile(
        title: String,
        content: String,
        to: String? = null,
        subject: String? = null,
        body: String? = null,
        target: String? = null,
    ): String {
        val artifact = artifactForHandoff(title, content)
            ?: return "No artifact file is available to share yet."

        val recipientAddress = to?.takeUnless { it.isBlank() }
            ?: target?.takeIf { it.looksLikeEmailAddress() }
        val packageName = target.emailSharePackageName()
        // Either a recipient or a pinned mail package switches the chooser title from Share to
        // Email.
        val chooserTitle = if (recipientAddress != null || packageName != null) {
            "Email ${artifact.fileName}"
        } else {
            "Share ${artifact.fileName}"
        }
        // Body and subject default to text naming the file, so the receiving app never gets empty
        // fields.
        val result = launchAndroidIntent(
            LocalAndroidIntentRequest(
                kind = LocalAndroidIntentKind.ShareFile,
                packageName = packageName,
                title = chooserTitle,
                text = body?.takeUnless { it.isBlank() } ?: "DalraVex artifact: ${artifact.fileName}",
                subject = subject?.takeUnless { it.isBlank() } ?: artifact.fileName,
                mimeType = artifact.mimeType,
                streamUri = artifact.uri.toString(),
                to = recipientAddress,
            ),
        )
        // The file line is appended whether or not the launch succeeded, so the caller sees which
        // file was meant even when the result reports a failure.
        return "$result\nFile: ${artifact.fileName}\nWorkspace: DalraVex app-private workspace."
    }

    /**
     * Always writes through artifactStore and reports only the file name, not the path or URI.
     */
    private fun writeWorkspaceArtifact(title: String, content: String): String {
        val artifact = artifactStore.writeArtifact(title, content)
        return "File: ${artifact.fileName}\nWorkspace: DalraVex app-private workspace."
    }

    /**
     * Copies an artifact into a subfolder of the shared Downloads collection using the MediaStore
     * pending-entry sequence: insert with IS_PENDING = 1, stream the bytes, then clear the flag so
     * other apps see the finished file.
     */
    private fun exportArtifactFile(title: String, content: String): String {
        val artifact = artifactForHandoff(title, content)
            ?: return "No artifact file is available to export yet."

        // MediaStore.Downloads and RELATIVE_PATH exist only from Android 10 (API 29), so older
        // devices get the share sheet instead of an export.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return shareArtifactFile(artifact.title, artifact.file.readText())
        }

        val resolver = appContext.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, artifact.fileName)
            put(MediaStore.Downloads.MIME_TYPE, artifact.mimeType)
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/DalraVex")
            // While IS_PENDING is 1, the entry is hidden from other apps. The flag is cleared only
            // after the copy succeeds.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // insert returns null when the provider refuses the entry, and that is reported before any
        // copy starts.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: return "Could not create a Downloads entry for ${artifact.fileName}."
        return runCatching {
            resolver.openOutputStream(uri)?.use { out ->
                artifact.file.inputStream().use { input -> input.copyTo(out) }
            } ?: error("Could not open Downloads output stream.")
            // The same ContentValues object is reused for the update, so it is cleared first to
            // avoid sending the name, type and path again.
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            // The export is recorded only after the entry is published, so a failure before this
            // line leaves no record.
            artifactStore.recordExport(artifact, uri)
            "Saved ${artifact.fileName} to Downloads/DalraVex.\nURI: $uri"
        }.getOrElse { error ->
            // Remove the half-written pending entry so it does not linger in Downloads.
            runCatching { resolver.delete(uri, null, null) }
            "Export failed for ${artifact.fileName}: ${error.message ?: error.javaClass.simpleName}"
        }
    }

    /**
     * A blank title opens the most recent artifact. A non-blank title that matches nothing returns
     * the message below instead of falling back to the latest file.
     */
    private fun openArtifactFile(title: String): String {
        val artifact = artifactStore.findArtifact(title, title.isBlank())
            ?: return "No artifact file is available to open yet."
        val result = launchAndroidIntent(
            LocalAndroidIntentRequest(
                kind = LocalAndroidIntentKind.File,
                uri = artifact.uri.toString(),
                mimeType = artifact.mimeType,
            ),
        )
        return "$result\nFile: ${artifact.fileName}\nWorkspace: DalraVex app-private workspace."
    }

    /**
     * Wraps the chosen stored artifact as a Markdown LocalArtifact for the tool layer. The id is
     * new on every call, so the same file yields different ids, and the title is capped at 80
     * characters. A blank query falls back to the latest artifact; a non-blank query with no match
     * returns null.
     */
    private fun latestArtifactAttachment(query: String = ""): LocalArtifact? {
        val latestArtifact = artifactStore.findArtifact(query, fallbackToLatest = query.isBlank()) ?: return null
        return LocalArtifact(
            id = "artifact-${UUID.randomUUID().toString().take(8)}",
            title = latestArtifact.title.ifBlank { latestArtifact.fileName }.take(80),
            type = LocalArtifactType.Markdown,
            contentMarkdown = artifactStore.latestArtifactContext(latestArtifact.fileName),
        )
    }

    /**
     * Called from executeRun when a run's output carries an artifact; the stored file's name and
     * MIME type then go onto the run.
     */
    private fun storeRunArtifact(artifact: LocalArtifact): LocalStoredArtifact? {
        // An existing non-text artifact with the same title is reused instead of writing a new one.
        artifactStore.findArtifact(artifact.title, fallbackToLatest = false)
            ?.takeUnless { it.mimeType in TEXT_ARTIFACT_MIME_TYPES }
            ?.let { return it }
        return artifactStore.writeArtifact(artifact.title, artifact.contentMarkdown)
    }

    /**
     * Fresh content is always written as a new artifact. Blank content means an existing file
     * looked up by title, and the latest file is used only when the title is blank as well.
     */
    private fun artifactForHandoff(title: String, content: String): LocalStoredArtifact? {
        return if (content.isBlank()) {
            artifactStore.findArtifact(title, fallbackToLatest = title.isBlank())
        } else {
            artifactStore.writeArtifact(title, content)
        }
    }

    /**
     * Chooses the settings screen by substring, and the first match wins, so the order of the
     * checks matters: "default apps" hits "default" before "app", and "app notifications" hits
     * "notification" before "app". An unknown page opens the main settings screen.
     */
    private fun settingsIntent(request: LocalAndroidIntentRequest): Intent {
        val page = request.settingsPage.orEmpty().lowercase()
        // Per-app pages target the requested package, or this app when none is given.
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
     * Only ActivityNotFoundException, meaning no installed app handles the intent, triggers the
     * fallback URL. Other failures, such as a refused permission, are reported directly. The
     * fallback is a plain ACTION_VIEW with its own NEW_TASK flag, and if it also fails, one
     * combined message is returned.
     */
    private fun startIntentWithFallback(intent: Intent, fallbackUri: String?): String {
        return runCatching {
            appContext.startActivity(intent)
            "Android intent launched: ${intent.action ?: "unknown"}${intent.dataString?.let { " $it" }.orEmpty()}."
        }.getOrElse { error ->
            if (error is ActivityNotFoundException && !fallbackUri.isNullOrBlank()) {
                runCatching {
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
     * Reads every check fresh on each call, so health follows live permission, ADB and model
     * changes. The same check objects feed both the per-check list and the capability list.
     * `running` decides the connection status and the two runtime rows.
     */
    override suspend fun checkHealth(): RuntimeHealth {
        val visibleRunCount = store.visibleRuns().size
        val notificationCheck = capabilityDetector.notificationCheck()
        val phoneControlCheck = capabilityDetector.phoneControlCheck()
        val adbBridgeCheck = capabilityDetector.adbBridgeCheck()
        val modelCheck = capabilityDetector.modelCheck(modelClient.statusText())
        val agentNetworkStatus = agentNetworkStore.status()
        val skillCount = localSkillDetails().size
        // Counts only the tools that the current experiment switches leave visible, so the number
        // shown matches what the agent can call.
        val toolCount = toolRegistry.tools.count { isVisibleForExperimentSwitches(it.id) }
        // The stage depends only on the ADB and phone-control checks.
        val stage = localCapabilityStage(phoneControlCheck, adbBridgeCheck)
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
        // The version comes from the package manager and reads "local" when it is unavailable.
        return RuntimeHealth(
            status = if (running) RuntimeConnectionStatus.Connected else RuntimeConnectionStatus.Disconnected,
            message = if (running) stage.readyMessage else "The runtime is paused.",
            version = appContext.appVersionName(),
            stage = stage.id,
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
     * ADB online outranks accessibility, so a device with both reports the ADB stage. With neither
     * online, the plain app-local stage is reported.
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
     * Builds the fixed list of ten capability entries shown in the UI. States mirror the health
     * checks passed in. For entries that offer a setup action, the action is null once the
     * matching check is Online or the agent network is configured.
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
        // Tool ids here are fixed labels. Only the phone-control and ADB lists pass through
        // filterVisibleForExperimentSwitches, so a switched-off tool disappears from those two
        // entries, while the other entries list their ids unconditionally.
        return listOf(
            RuntimeCapability(
                id = "agent_core",
                label = "Agent",
                state = if (running) RuntimeCapabilityState.Available else RuntimeCapabilityState.Unavailable,
                detail = if (running) "App-local task loop" else "Runtime paused",
                category = RuntimeCapabilityCategory.AgentCore,
                risk = RuntimeCapabilityRisk.Medium,
                toolIds = listOf(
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
                label = "Model",
                state = modelCheck.state.toCapabilityState(),
                detail = modelCheck.detail,
                setupAction = if (modelCheck.state == RuntimeHealthCheckState.Online) null else "Configure model provider",
                category = RuntimeCapabilityCategory.AgentCore,
                risk = RuntimeCapabilityRisk.Medium,
                toolIds = listOf(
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
                label = "Memory",
                state = RuntimeCapabilityState.Available,
                detail = "$runCount visible run${if (runCount == 1) "" else "s"}",
                category = RuntimeCapabilityCategory.Memory,
                risk = RuntimeCapabilityRisk.Medium,
                requiresUserConfirmation = true,
                toolIds = listOf("memory_search", "memory_get", "memory_context", "memory_write_user_visible"),
            ),
            RuntimeCapability(
                id = "skills",
                label = "Skills",
                state = RuntimeCapabilityState.Available,
                detail = "$skillCount local skill${if (skillCount == 1) "" else "s"}",
                category = RuntimeCapabilityCategory.Skills,
                risk = RuntimeCapabilityRisk.Medium,
                toolIds = listOf("list_skills", "run_skill", "propose_skill", "update_skill_draft", "save_skill_draft"),
            ),
            RuntimeCapability(
                id = "screen_read",
                label = "Screen",
                state = phoneControlCheck.state.toCapabilityState(),
                detail = phoneControlCheck.detail,
                setupAction = if (phoneControlCheck.state == RuntimeHealthCheckState.Online) null else "Enable Accessibility",
                category = RuntimeCapabilityCategory.Context,
                risk = RuntimeCapabilityRisk.Medium,
                permissions = listOf("android.accessibility"),
                toolIds = listOf(
                    "accessibility_snapshot",
                    "android_live_screenshot",
                    "android_screen_ocr",
                    "android_current_app",
                    "ocr_image",
                ),
            ),
            RuntimeCapability(
                id = "phone_control",
                label = "Control",
                state = phoneControlCheck.state.toCapabilityState(),
                detail = if (phoneControlCheck.state == RuntimeHealthCheckState.Online) {
                    "Accessibility actions available"
                } else {
                    "Enable Accessibility for visible phone actions"
                },
                setupAction = if (phoneControlCheck.state == RuntimeHealthCheckState.Online) null else "Enable Accessibility",
                category = RuntimeCapabilityCategory.System,
                risk = RuntimeCapabilityRisk.High,
                requiresUserConfirmation = true,
                permissions = listOf("android.accessibility"),
                toolIds = listOf(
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
                label = "ADB",
                state = adbBridgeCheck.state.toCapabilityState(),
                detail = adbCapabilityDetail(adbBridgeCheck),
                setupAction = if (adbBridgeCheck.state == RuntimeHealthCheckState.Online) null else "Set up built-in ADB",
                category = RuntimeCapabilityCategory.Backend,
                risk = RuntimeCapabilityRisk.Critical,
                requiresUserConfirmation = true,
                toolIds = listOf(
                    "adb_status",
                    "adb_shell",
                    "adb_command_catalog",
                    "adb_command",
                    "android_system_setting",
                ).filterVisibleForExperimentSwitches(),
            ),
            RuntimeCapability(
                id = "social",
                label = "Social",
                state = if (agentNetworkConfigured) RuntimeCapabilityState.Available else RuntimeCapabilityState.NeedsSetup,
                detail = if (agentNetworkConfigured) "Agent ID configured" else "Create or restore Agent ID",
                setupAction = if (agentNetworkConfigured) null else "Open Social settings",
                category = RuntimeCapabilityCategory.Communication,
                risk = RuntimeCapabilityRisk.Medium,
                requiresUserConfirmation = true,
                toolIds = listOf("message", "channels_list", "channels_send", "agents_list"),
            ),
            RuntimeCapability(
                id = "notifications",
                label = "Alerts",
                state = notificationCheck.state.toCapabilityState(),
                detail = notificationCheck.detail,
                setupAction = if (notificationCheck.state != RuntimeHealthCheckState.Online) "Enable notifications" else null,
                category = RuntimeCapabilityCategory.System,
                risk = RuntimeCapabilityRisk.Medium,
                requiresUserConfirmation = true,
                permissions = listOf("android.permission.POST_NOTIFICATIONS"),
                toolIds = listOf("cron", "schedules_list", "heartbeat"),
            ),
            RuntimeCapability(
                id = "app_local_tools",
                label = "Tools",
                state = RuntimeCapabilityState.Available,
                detail = "$toolCount local tools",
                category = RuntimeCapabilityCategory.Backend,
                risk = RuntimeCapabilityRisk.Low,
                toolIds = listOf("tool_search", "tool_search_code", "tool_describe", "runtime_status", "runtime_log"),
            ),
        )
    }

    /**
     * Only an Online bridge gets switch-aware text; an offline bridge keeps the check's own
     * detail. With both switches on, the base detail is also used, since nothing is hidden.
     */
    private fun adbCapabilityDetail(adbBridgeCheck: RuntimeHealthCheck): String {
        val baseDetail = adbBridgeCheck.detail.orEmpty()
        if (adbBridgeCheck.state != RuntimeHealthCheckState.Online) return baseDetail

        val direct = store.exposeAdbDirectTools()
        val acceleration = store.useAdbActionAcceleration()
        // Example: direct tools off and acceleration on gives "ADB available for UI action
        // acceleration".
        return when {
            !direct && !acceleration -> "ADB connected; hidden by experiment switches"
            direct && !acceleration -> "Direct ADB tools available; UI acceleration disabled"
            !direct && acceleration -> "ADB available for UI action acceleration"
            else -> baseDetail
        }
    }

    /**
     * Removes tool ids hidden by the current switches; each call reads the switches again.
     */
    private fun List<String>.filterVisibleForExperimentSwitches(): List<String> {
        return filter { toolId -> isVisibleForExperimentSwitches(toolId) }
    }

    /**
     * ADB acceleration is not an input here. It affects adbCapabilityDetail and the route
     * telemetry, but not which tool ids are visible.
     */
    private fun isVisibleForExperimentSwitches(toolId: String): Boolean =
        toolId.isVisibleForExperimentSwitches(
            planToolEnabled = store.exposePlanTool(),
            adbDirectToolsEnabled = store.exposeAdbDirectTools(),
            androidIntentActionsEnabled = store.exposeAndroidIntentActions(),
        )

    /**
     * Start, restart and stop only flip `running` and write a log line; nothing is torn down or
     * rebuilt. submitIntent refuses new tasks while the flag is false, and the executor reads it
     * through its lambda.
     */
    override suspend fun startRuntime(): RuntimeCommandResult {
        running = true
        store.appendLog("runtime started")
        return RuntimeCommandResult(true, "Runtime started.")
    }

    /**
     * Identical to startRuntime apart from the log text and the message.
     */
    override suspend fun restartRuntime(): RuntimeCommandResult {
        running = true
        store.appendLog("runtime restarted")
        return RuntimeCommandResult(true, "Runtime restarted.")
    }

    /**
     * Runs that were already launched are not cancelled here.
     */
    override suspend fun stopRuntime(): RuntimeCommandResult {
        running = false
        store.appendLog("runtime paused")
        return RuntimeCommandResult(true, "Runtime paused.")
    }

    /**
     * Reads the whole log from the store as one string. `path` is a descriptive label rather than
     * a file path, `size` counts characters, and `truncated` is always false because nothing is
     * cut.
     */
    override suspend fun getRuntimeLog(): RuntimeLogResult {
        val log = store.logText()
        // An empty log still yields readable tail text, while exists stays false so callers can
        // tell the placeholder from real events.
        val text = log.ifBlank { "No runtime events yet." }
        return RuntimeLogResult(
            success = true,
            message = "Runtime log loaded.",
            text = text,
            path = "SharedPreferences/local_app_runtime",
            exists = log.isNotBlank(),
            size = log.length.toLong(),
            truncated = false,
            updatedAt = System.currentTimeMillis(),
        )
    }

    /**
     * Public entry point: splits the text into the part the user sees and the instruction the
     * agent gets, then hands both to the private overload.
     */
    override suspend fun submitIntent(
        text: String,
        sessionId: String,
        attachments: List<IntentAttachment>,
    ): IntentSubmitResult {
        val directive = TaskInstructionDirective.split(text)
        return submitIntent(
            text = directive.displayText,
            agentText = directive.instructionText,
            sessionId = sessionId,
            attachments = attachments,
        )
    }

    /**
     * Validates, persists and launches a run, returning as soon as it is queued.
     */
    private suspend fun submitIntent(
        text: String,
        agentText: String?,
        sessionId: String,
        attachments: List<IntentAttachment>,
    ): IntentSubmitResult {
        val cleanText = text.trim()
        // The agent text is kept only when it is non-blank and differs from the display text. A
        // plain request therefore stores null, and toAgentSourceText falls back to userText.
        val cleanAgentText = agentText?.trim()?.takeIf { it.isNotBlank() && it != cleanText }
        // A paused runtime rejects the task without creating a run, so the result carries no run
        // id.
        if (!running) {
            return IntentSubmitResult(
                success = false,
                message = "Runtime is paused.",
                sessionId = sessionId,
                state = RuntimeRunState.Failed,
                userText = cleanText,
                attachments = attachments,
            )
        }
        // Text that is blank after trimming is rejected even when attachments are present.
        if (cleanText.isBlank()) {
            return IntentSubmitResult(
                success = false,
                message = "Task text is empty.",
                sessionId = sessionId,
                state = RuntimeRunState.Failed,
                attachments = attachments,
            )
        }

        val now = System.currentTimeMillis()
        val runId = "local-${UUID.randomUUID()}"
        // A blank session id starts a new session. A given id groups this run with earlier runs
        // for conversationHistoryFor.
        val resolvedSession = sessionId.ifBlank { "session-${UUID.randomUUID()}" }
        val run = LocalRuntimeRun(
            runId = runId,
            sessionId = resolvedSession,
            state = RuntimeRunState.Running,
            userText = cleanText,
            message = "Working...",
            attachments = attachments,
            startedAt = now,
            updatedAt = now,
            prompt = cleanText,
            agentText = cleanAgentText,
            events = emptyList(),
        )
        // Saved before launching so that executeRun's first updateRun finds the run. Both `prompt`
        // and `userText` start as the same trimmed text.
        store.saveRun(run)
        store.appendLog("intent accepted run=$runId session=$resolvedSession")
        // The coroutine outlives this call. Callers poll getRunStatus with the returned run id to
        // follow it.
        scope.launch { executeRun(runId) }

        return IntentSubmitResult(
            success = true,
            message = "Task accepted on this Android device.",
            runId = runId,
            sessionId = resolvedSession,
            state = RuntimeRunState.Running,
            userText = cleanText,
            attachments = attachments,
        )
    }

    /**
     * An unknown id yields success=false with state Unknown rather than throwing.
     */
    override suspend fun getRunStatus(runId: String): RunStatusResult =
        store.run(runId)?.let(::toRunStatusResult)
            ?: RunStatusResult(
                success = false,
                runId = runId,
                state = RuntimeRunState.Unknown,
                message = "Run was not found.",
            )

    /**
     * Lists what store.visibleRuns returns, in its order, converted with toRunStatusResult.
     */
    override suspend fun listRuns(): List<RunStatusResult> =
        store.visibleRuns().map(::toRunStatusResult)

    /**
     * success reports whether the store changed anything, so repeating the call returns false.
     */
    override suspend fun archiveSession(sessionId: String): RuntimeCommandResult {
        val changed = store.archiveSession(sessionId)
        store.appendLog("archive session=$sessionId success=$changed")
        return RuntimeCommandResult(
            success = changed,
            message = if (changed) "Session archived." else "Session was already archived or not found.",
        )
    }

    override suspend fun deleteSession(sessionId: String): RuntimeCommandResult {
        val changed = store.deleteSession(sessionId)
        store.appendLog("delete session=$sessionId success=$changed")
        return RuntimeCommandResult(
            success = changed,
            message = if (changed) "Session deleted." else "Session was not found.",
        )
    }

    override suspend fun listSkills(): List<SkillSummary> =
        localSkillDetails().map { it.toSummary() }

    /**
     * Scores skills for the text through the registry and, for each match, picks a confidence and
     * an auto-run decision. Auto-run needs every condition in canAutoRunLocalFastPath: an eligible
     * status, the caller's permission, execution wording, a score of 12 or a strong fast-path
     * match, and a runnable fast path. For example, score 14, an eligible status, a runnable fast
     * path and "run the invoice skill" give an autoRun of fast_path.
     */
    override suspend fun routeSkills(
        text: String,
        inputs: Map<String, String>,
        appPackage: String?,
        limit: Int,
        allowAutoFastPath: Boolean,
    ): SkillRouteResult {
        val cleanText = text.trim()
        val matches = skillRegistry.route(
            text = cleanText,
            inputs = inputs,
            appPackage = appPackage,
            limit = limit,
        )
        return SkillRouteResult(
            ok = true,
            query = cleanText,
            suggestions = matches.map { match ->
                val detail = match.detail
                val score = match.score
                // Only a fast path whose canRun is true counts for automatic running.
                val fastPath = detail.fastPaths.firstOrNull { it.canRun }
                // Depends on the text alone, so the value is the same for every match.
                val explicitApproval = cleanText.hasSkillExecutionIntent()
                val strongSkillMatch = match.isStrongAutomaticSkillMatch(cleanText)
                val strongAutoFastPath = match.isStrongAutomaticFastPathMatch(cleanText)
                val autoEligible = canAutoRunLocalFastPath(
                    status = detail.status,
                    allowAutoFastPath = allowAutoFastPath,
                    executionIntent = explicitApproval,
                    matchQualified = score >= 12 || strongAutoFastPath,
                    hasRunnableFastPath = fastPath != null,
                )
                // An auto-eligible match recommends its runnable fast-path route when it has one.
                // Otherwise the first listed route is recommended, which may be null.
                val route = if (autoEligible) {
                    detail.executionRoutes.firstOrNull { it.mode == SkillExecutionRouteMode.FastPath && it.canRun }
                        ?: detail.executionRoutes.firstOrNull()
                } else {
                    detail.executionRoutes.firstOrNull()
                }
                SkillRouteSuggestion(
                    skillId = detail.id,
                    name = detail.name,
                    description = detail.description,
                    score = score,
                    confidence = when {
                        // Example: score 9 without a strong match is Medium, score 4 is Low, and a
                        // strong match is High at any score.
                        score >= 12 || strongSkillMatch -> SkillRouteConfidence.High
                        score >= 6 -> SkillRouteConfidence.Medium
                        else -> SkillRouteConfidence.Low
                    },
                    reasons = match.reasons,
                    recommendedRoute = route,
                    autoRun = when {
                        // Branch order matters. A status that blocks automatic routing is reported
                        // before the score checks, and a high score without execution wording is
                        // explained before the generic planning hint. Example: score 13, a
                        // runnable fast path, an eligible status and the text "what does this
                        // skill do" land in the third branch.
                        autoEligible ->
                            SkillRouteAutoRun(
                                mode = "fast_path",
                                allowed = true,
                                reason = "High-confidence match with a runnable fast path.",
                                fastPathId = requireNotNull(fastPath).id,
                            )
                        // Reached only when the match is not auto-eligible. The requireNotNull in
                        // the branch above never throws, because autoEligible already required a
                        // runnable fast path.
                        !detail.status.isEligibleForAutomaticRouting() && fastPath != null ->
                            SkillRouteAutoRun(
                                mode = "none",
                                allowed = false,
                                reason = "Skill status `${detail.status.name}` requires review before automatic routing.",
                            )
                        fastPath != null && score >= 12 && !explicitApproval ->
                            SkillRouteAutoRun(
                                mode = "none",
                                allowed = false,
                                reason = "Skill matched, but the request does not clearly ask to run it.",
                            )
                        // A score of 5 or more without an auto-run falls to planning guidance.
                        // This includes eligible, explicitly requested matches whose caller
                        // disallowed automatic fast paths.
                        score >= 5 -> SkillRouteAutoRun(
                            mode = "skill_plan",
                            allowed = false,
                            reason = "Use this skill as planning guidance; fast path is not selected automatically.",
                        )
                        else -> SkillRouteAutoRun(
                            mode = "none",
                            allowed = false,
                            reason = "No reliable automatic skill route.",
                        )
                    },
                    summary = detail.toSummary(),
                )
            },
        )
    }

    /**
     * An id the registry does not know falls back to the first local skill, so callers always get
     * a skill back. Recent runs are attached from the merged history.
     */
    override suspend fun getSkill(id: String): SkillDetail =
        (skillRegistry.find(id) ?: localSkillDetails().first()).withRecentRuns()

    override suspend fun previewSkill(
        id: String,
        inputs: Map<String, String>,
    ): SkillPreviewPlan {
        val detail = getSkill(id)
        // An input counts as missing when it is required and its value is absent or blank. The
        // labels, not the ids, are reported.
        val missing = detail.inputs
            .filter { it.required && (inputs[it.id].orEmpty()).isBlank() }
            .map { it.label }
        // The plan is descriptive: its three steps are fixed text, and only the middle step takes
        // the skill's risk and confirmation flag.
        return SkillPreviewPlan(
            skillId = detail.id,
            summary = "${detail.name} will run inside the DalraVex runtime.",
            executionState = if (missing.isEmpty()) {
                SkillExecutionState.SkillReady
            } else {
                SkillExecutionState.NeedsInputs
            },
            recommendedAction = SkillRecommendedAction(
                mode = SkillRecommendedActionMode.RunWithSkillContext,
                message = "Run with this OpenClaw-style SKILL.md as local agent context.",
            ),
            missingInputs = missing,
            knowledgeShortcuts = detail.knowledgeShortcuts,
            executionRoutes = detail.executionRoutes,
            steps = listOf(
                SkillPreviewStep(
                    id = "read_input",
                    title = "Read visible input",
                    description = "Use only task text, shared content, and attachment metadata visible in DalraVex.",
                    backend = "task input",
                    risk = SkillRisk.Low,
                    expectedVerification = "The input is visible in the task.",
                ),
                SkillPreviewStep(
                    id = "model_or_mock",
                    title = "Run local agent",
                    description = "Use the configured model when available, otherwise return a local mock response.",
                    backend = "Android runtime",
                    risk = detail.risk,
                    requiresConfirmation = detail.requiresConfirmation,
                ),
                SkillPreviewStep(
                    id = "record_result",
                    title = "Record result",
                    description = "Save the answer, progress events, and token usage in local task history.",
                    backend = "local run store",
                    risk = SkillRisk.Low,
                ),
            ),
            capabilities = detail.capabilities,
            privacyUsage = detail.privacyUsage,
            requiresConfirmation = detail.requiresConfirmation,
        )
    }

    /**
     * Submits the skill as an ordinary task in a new session and records a summary at once. The
     * display text begins "Use the <name> skill.", which is the prefix inferSkillRunsFromStore
     * looks for. When submission fails, for example because the runtime is paused, a generated run
     * id lets the failed summary still be recorded.
     */
    override suspend fun runSkill(id: String, inputs: Map<String, String>): SkillRunSummary {
        val skill = getSkill(id)
        val text = skillRunInput(skill, inputs)
        val sessionId = "skill-${UUID.randomUUID()}"
        val submitted = submitIntent(
            text = text,
            agentText = skillRunAgentInput(skill, inputs),
            sessionId = sessionId,
            attachments = emptyList(),
        )
        val createdAt = System.currentTimeMillis()
        // startedAt is taken after submission, so it can be slightly later than the run's own
        // start time in the store.
        val summary = SkillRunSummary(
            runId = submitted.runId ?: "skill-run-${UUID.randomUUID()}",
            skillId = skill.id,
            status = if (submitted.success) SkillRunStatus.Running else SkillRunStatus.Failed,
            sessionId = submitted.sessionId ?: sessionId,
            userText = submitted.userText ?: text,
            startedAt = createdAt,
            currentStep = if (submitted.success) "Running in DalraVex runtime" else null,
            errorSummary = if (submitted.success) null else submitted.message,
            message = submitted.message,
            fallbackRequired = false,
        )
        // Remembered immediately so the run shows in skill history while it is still running.
        // executeRun records it again when it ends, provided its route named a skill.
        rememberSkillRun(summary)
        return summary
    }

    /**
     * Same flow as runSkill, but the text asks for a fast path. fastPathRunAgentInput contains
     * "fast path mode", so executeRun routes the run as an explicit fast path. An unknown
     * fastPathId leaves fastPath null, and the texts then omit the id.
     */
    override suspend fun runFastPath(
        skillId: String,
        fastPathId: String,
        inputs: Map<String, String>,
    ): SkillRunSummary {
        val skill = getSkill(skillId)
        val fastPath = skill.fastPaths.firstOrNull { it.id == fastPathId }
        val text = fastPathRunInput(skill, fastPath, inputs)
        val sessionId = "fast-path-${UUID.randomUUID()}"
        val submitted = submitIntent(
            text = text,
            agentText = fastPathRunAgentInput(skill, fastPath, inputs),
            sessionId = sessionId,
            attachments = emptyList(),
        )
        val createdAt = System.currentTimeMillis()
        val summary = SkillRunSummary(
            runId = submitted.runId ?: "fast-path-run-${UUID.randomUUID()}",
            skillId = skill.id,
            status = if (submitted.success) SkillRunStatus.Running else SkillRunStatus.Failed,
            sessionId = submitted.sessionId ?: sessionId,
            userText = submitted.userText ?: text,
            startedAt = createdAt,
            currentStep = if (submitted.success) "Running fast path replay" else null,
            errorSummary = if (submitted.success) null else submitted.message,
            message = submitted.message,
            fallbackRequired = false,
        )
        rememberSkillRun(summary)
        return summary
    }

    /**
     * An unknown id gives an empty list rather than falling back to another skill as getSkill
     * does.
     */
    override suspend fun listSkillRuns(id: String): List<SkillRunSummary> =
        skillForHistory(id)?.let(::skillRunHistoryFor).orEmpty()

    /**
     * Looks in memory first, then in the persisted index, refreshing either copy with the stored
     * run. If neither has it, a stored run is reported under a generic skill id, and an unknown
     * run is reported as Failed with skill id "unknown".
     */
    override suspend fun getSkillRun(runId: String): SkillRunSummary {
        val remembered = (skillRuns[runId] ?: loadSkillRunIndex().firstOrNull { it.runId == runId })
            ?.let(::withStoreState)
        if (remembered != null) return remembered

        val run = store.run(runId)
            ?: return SkillRunSummary(
                runId = runId,
                skillId = "unknown",
                status = SkillRunStatus.Failed,
                errorSummary = "Skill run was not found.",
            )

        // Fallback for runs that were never indexed as skill runs, such as plain tasks.
        return SkillRunSummary(
            runId = run.runId,
            skillId = "android-app-local-agent-core",
            status = when (run.state) {
                RuntimeRunState.Running -> SkillRunStatus.Running
                RuntimeRunState.Done -> SkillRunStatus.Completed
                RuntimeRunState.Failed -> SkillRunStatus.Failed
                RuntimeRunState.Unknown -> SkillRunStatus.Pending
            },
            startedAt = run.startedAt,
            finishedAt = run.updatedAt.takeIf { run.state != RuntimeRunState.Running },
            resultSummary = run.result,
            message = run.message,
            fallbackRequired = usedSkillFallback(run),
            contextFingerprint = skillContextFingerprint(run),
        )
    }

    /**
     * Used by getSkill so that every returned detail carries its filtered history.
     */
    private fun SkillDetail.withRecentRuns(): SkillDetail = copy(
        recentRuns = skillRunHistoryFor(this),
    )

    /**
     * Looks in the registry first, then in the local list by exact id; returns null when neither
     * knows the id.
     */
    private fun skillForHistory(id: String): SkillDetail? =
        skillRegistry.find(id) ?: localSkillDetails().firstOrNull { it.id == id }

    /**
     * Merges three sources and keeps the first copy of each run id: memory, then the persisted
     * index, then runs inferred from stored prompts. Each copy is refreshed from the store,
     * limited to the skill's current generation, and sorted newest first by finish time, falling
     * back to start time and then to 0.
     */
    private fun skillRunHistoryFor(skill: SkillDetail): List<SkillRunSummary> {
        val remembered = (skillRuns.values + loadSkillRunIndex() + inferSkillRunsFromStore(skill))
            .distinctBy { it.runId }
            .map(::withStoreState)
            .filter { summary ->
                belongsToSkillGeneration(
                    summary = summary,
                    skillId = skill.id,
                    skillCreatedAt = skill.createdAt,
                )
            }
        return remembered.sortedByDescending { it.finishedAt ?: it.startedAt ?: 0L }
    }

    // Matches store runs whose texts start with the prompts built for this skill or its fast paths.
    private fun inferSkillRunsFromStore(skill: SkillDetail): List<SkillRunSummary> {
        val skillName = skill.name.trim()
        if (skillName.isBlank()) return emptyList()
        // These prefixes match the texts produced by skillRunInput and fastPathRunInput, so runs
        // started through runSkill or runFastPath are found even after the index has lost them.
        val revisionPrefix = "Use the $skillName skill."
        val fastPathPrefix = "Run the $skillName fast path."
        // Only visible runs are scanned. All three texts are checked because the prefix may sit in
        // the display text, the prompt or the agent instruction.
        return store.visibleRuns()
            .filter { run ->
                run.userText.startsWith(revisionPrefix) ||
                    run.prompt.startsWith(revisionPrefix) ||
                    run.agentText.orEmpty().startsWith(revisionPrefix) ||
                    run.userText.startsWith(fastPathPrefix) ||
                    run.prompt.startsWith(fastPathPrefix) ||
                    run.agentText.orEmpty().startsWith(fastPathPrefix)
            }
            .map { run -> toSkillRunSummary(run, skill.id) }
    }

    /**
     * Replaces any earlier summary for the same run id, both in memory and in the persisted index.
     */
    private fun rememberSkillRun(summary: SkillRunSummary) {
        if (summary.runId.isBlank()) return
        skillRuns[summary.runId] = summary
        saveSkillRunIndex(summary)
    }

    // Persists the newest 120 distinct runs, newest first.
    private fun saveSkillRunIndex(summary: SkillRunSummary) {
        val existing = loadSkillRunIndex()
        // The new summary goes first so that distinctBy keeps it over an older copy of the same
        // run. Entries without a run or skill id are then dropped, and the list is capped at 120.
        val next = listOf(summary)
            .plus(existing)
            .filter { it.runId.isNotBlank() && it.skillId.isNotBlank() }
            .distinctBy { it.runId }
            .sortedByDescending { it.finishedAt ?: it.startedAt ?: 0L }
            .take(120)

        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // the next loadSkillRunIndex in this process already sees the new index.
        skillRunPrefs.edit()
            .putString("skill_runs", toSkillRunIndexJson(next).toString())
            .apply()
    }

    /**
     * A failure to parse the whole array yields an empty list instead of an error, and a single
     * non-object entry is skipped while the rest load.
     */
    private fun loadSkillRunIndex(): List<SkillRunSummary> = runCatching {
        val raw = skillRunPrefs.getString("skill_runs", null) ?: ""
        if (raw.isBlank()) {
            emptyList()
        } else {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    array.optJSONObject(index)?.let(::toSkillRunIndexSummary)?.let(::add)
                }
            }
        }
    }.getOrDefault(emptyList())

  /**
   * Overlays the stored run onto a summary. State, finish time, message and, for failures, the
   * error come from the store, while the summary's session, text and start time are kept when
   * present. A run no longer in the store returns the summary unchanged, so deleted runs keep
   * their last recorded status.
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
   * Only the listed fields are persisted; finishedAt, resultSummary and errorSummary are not.
   * Reloaded entries therefore rely on withStoreState for those fields and sort by startedAt. With
   * org.json, putting a null value removes the key, so absent fields read back as blank and become
   * null.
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
   * Status round-trips through toLocalSkillRunStatus: the enum name "WaitingForConfirmation" is
   * lowercased to "waitingforconfirmation", which that function lists. A startedAt of 0 or less is
   * read as unknown.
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
   * Result and error text are split by state: a Done run fills resultSummary, a Failed run fills
   * errorSummary, and a Running run shows its message as the current step.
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
   * The last fingerprint event wins, so a run that emitted several reports the latest one. Blank
   * detail counts as no fingerprint.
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
   * Unknown maps to Pending, the same table getSkillRun uses inline.
   */
  private fun toSkillRunStatus(state: RuntimeRunState): SkillRunStatus =
    when (state) {
      RuntimeRunState.Running -> SkillRunStatus.Running
      RuntimeRunState.Done -> SkillRunStatus.Completed
      RuntimeRunState.Failed -> SkillRunStatus.Failed
      RuntimeRunState.Unknown -> SkillRunStatus.Pending
    }

  /**
   * Case is folded with Locale.US so that a device locale such as Turkish cannot change how
   * "FAILED" lowercases. Any unrecognised, blank or null text becomes Pending.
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

  /**
   * The agent-network methods below pass straight through to agentNetworkStore, which owns
   * identity, contacts, conversations and imports.
   */
  override suspend fun getNostrStatus(): NostrStatusResult = agentNetworkStore.status()

  @Throws(JSONException::class)
  override suspend fun setupNostrIdentity(secretKey: String?, relays: List<String>): NostrSetupResult =
    agentNetworkStore.setupIdentity(secretKey, relays)

  override suspend fun exportNostrRecoveryKey(): NostrSetupResult =
    agentNetworkStore.exportRecoveryKey()

  override suspend fun listNostrContacts(): List<NostrContact> = agentNetworkStore.listContacts()

  override suspend fun saveNostrContact(
    pubkeyOrNpub: String,
    label: String,
    relays: List<String>,
    trusted: Boolean,
  ): RuntimeCommandResult = agentNetworkStore.saveContact(pubkeyOrNpub, label, relays, trusted)

  override suspend fun deleteNostrContact(pubkeyOrNpub: String): RuntimeCommandResult =
    agentNetworkStore.deleteContact(pubkeyOrNpub)

  override suspend fun fetchNostrInbox(limit: Int): NostrInboxResult = agentNetworkStore.inbox(limit)

  /**
   * Both message senders call the same store method; the conversation variant only names its first
   * argument agentId.
   */
  override suspend fun sendAgentMessage(recipientPubkey: String, message: String): RuntimeCommandResult =
    agentNetworkStore.sendMessage(recipientPubkey, message)

  override suspend fun listAgentConversations(): AgentConversationListResult =
    agentNetworkStore.listConversations()

  override suspend fun listAgentMessages(agentId: String, limit: Int): AgentConversationMessagesResult =
    agentNetworkStore.listMessages(agentId, limit)

  override suspend fun sendAgentConversationMessage(agentId: String, message: String): RuntimeCommandResult =
    agentNetworkStore.sendMessage(agentId, message)

  override suspend fun fetchAgentInbox(limit: Int): AgentInboxFetchResult =
    agentNetworkStore.fetchInbox(limit)

  override suspend fun markAgentMessageRead(messageId: String, conversation: Boolean): RuntimeCommandResult =
    agentNetworkStore.markRead(messageId, conversation)

  override suspend fun clearAgentConversation(agentId: String): RuntimeCommandResult =
    agentNetworkStore.clearConversation(agentId)

  /**
   * success depends only on the package text being non-blank. packageId and skillName come from
   * getSkill, which runs before the package lookup.
   */
  override suspend fun shareSkill(id: String): SkillShareResult {
    val skill = getSkill(id)
    val packageJson = skillRegistry.sharePackage(id).orEmpty()
    return SkillShareResult(
      success = packageJson.isNotBlank(),
      message = if (packageJson.isNotBlank()) "App-local skill package created." else "Skill package was not found.",
      packageJson = packageJson,
      packageId = "app_local_${skill.id}",
      skillName = skill.name,
      sizeBytes = packageJson.length.toLong(),
    )
  }

  /**
   * The package text is handed on as shareSkill produced it, even when blank, and the result comes
   * only from agentNetworkStore.shareSkill.
   */
  override suspend fun shareSkillViaNostr(
    id: String,
    recipientPubkey: String,
    message: String,
  ): RuntimeCommandResult {
    val shared = shareSkill(id)
    return agentNetworkStore.shareSkill(recipientPubkey, shared.packageJson, message)
  }

    override suspend fun listSkillImports(): List<SkillImportRecord> =
        agentNetworkStore.listImports()

    /**
     * Installs the skill first, then marks the import accepted, and returns the first failure
     * unchanged. A failed install leaves the import as it was. The success message points to where
     * newly imported skills appear.
     */
    override suspend fun acceptSkillImport(importId: String): RuntimeCommandResult {
        val import = agentNetworkStore.listImports().firstOrNull { it.importId == importId }
            ?: return RuntimeCommandResult(false, "Import was not found.")
        val installed = skillRegistry.importSkill(import)
        if (!installed.result.success) return installed.result
        val accepted = agentNetworkStore.acceptImport(importId, installed.skillId)
        if (!accepted.success) return accepted
        return RuntimeCommandResult(
            success = true,
            message = installed.result.message + " Open it from Needs Review.",
        )
    }

    override suspend fun rejectSkillImport(importId: String): RuntimeCommandResult =
        agentNetworkStore.rejectImport(importId)

    /**
     * Terminal features are not provided by this runtime. Every terminal call returns success =
     * false with the same message, and reset simply returns the session result.
     */
    override suspend fun runTerminalCommand(command: String): TerminalCommandResult =
        TerminalCommandResult(
            success = false,
            message = "Shell access requires the optional Termux/OpenClaw backend.",
            command = command,
        )

    override suspend fun getTerminalSession(): TerminalSessionResult =
        TerminalSessionResult(
            success = false,
            message = "Shell access requires the optional Termux/OpenClaw backend.",
        )

    override suspend fun sendTerminalInput(text: String): TerminalSessionResult =
        TerminalSessionResult(
            success = false,
            message = "Shell access requires the optional Termux/OpenClaw backend.",
        )

    override suspend fun resetTerminalSession(): TerminalSessionResult =
        getTerminalSession()

    /**
     * Body of every run, started by submitIntent. It refreshes the run, picks a route, records
     * telemetry and gathers history and memory, then tries fast-path replay and falls back to the
     * agent. runCatching turns any exception into a Failed run. Both outcomes write the final
     * state, token usage and UI metrics, then update the skill-run index when the route named a
     * skill.
     */
    private suspend fun executeRun(runId: String) {
        delay(250)
        // `started` is the refreshed copy that every later step reads, including its startedAt.
        // When updateRun returns null, nothing more is written.
        val started = store.updateRun(runId) { run ->
            run.copy(
                message = "Working...",
                updatedAt = System.currentTimeMillis(),
            )
        } ?: return
        // Declared outside runCatching so that the success and failure handlers can see which
        // skill and route were chosen. Both stay null if routing itself threw.
        var routeSkillId: String? = null
        var currentRouteForFingerprint: LocalSkillExecutionRoute? = null

        // Progress events from tools are kept here only to compute uiMetrics. onProgress does not
        // append them to the run's stored events.
        val toolEvents = mutableListOf<RunProgressEvent>()
        runCatching {
            // Built from agentText when present, so the directive part of the request steers both
            // routing and the agent.
            val sourceText = toAgentSourceText(started)
            val taskText = taskTitleFor(started)
            // Routing reads directives and scores skills; an exception thrown here still fails the
            // run through runCatching.
            val route = skillExecutionRouteFor(started, taskText, sourceText)
            routeSkillId = route.skillId
            currentRouteForFingerprint = route
            // Two telemetry events are put on the run before any work starts: the execution
            // config, carrying the route's metric name and the four switches, and the route's own
            // event when it produces one.
            val telemetry = listOfNotNull(
                runExecutionConfigEvent(
                    routeMode = route.mode.metricsValue(),
                    planToolEnabled = store.exposePlanTool(),
                    adbDirectToolsEnabled = store.exposeAdbDirectTools(),
                    adbActionAccelerationEnabled = store.useAdbActionAcceleration(),
                    androidIntentActionsEnabled = store.exposeAndroidIntentActions(),
                    at = started.startedAt,
                ),
                route.toProgressEvent(started.startedAt),
            )
            // The message shows the last telemetry event whose type is not in
            // HIDDEN_RUNTIME_EVENT_TYPES. The config event is hidden, so it never becomes the
            // status line.
            store.updateRun(runId) { run ->
                run.copy(
                    message = telemetry.lastOrNull { it.type !in HIDDEN_RUNTIME_EVENT_TYPES }?.label ?: run.message,
                    updatedAt = telemetry.lastOrNull()?.at ?: System.currentTimeMillis(),
                    events = run.events + telemetry,
                )
            }
            // Excludes this run, so the model sees only the session's earlier finished or failed
            // turns.
            val recentConversation = conversationHistoryFor(started.sessionId, excludeRunId = started.runId)
            // When memory is disabled, an empty string is sent rather than the argument being
            // omitted.
            val memoryContext = if (store.allowAppLocalMemoryTools()) {
                memoryStore.promptContext(sourceText)
            } else {
                ""
            }
            // Each progress event updates only the run's message and timestamp; the event itself
            // goes to toolEvents. An event without a label keeps the previous message.
            val onProgress: suspend (RunProgressEvent) -> Unit = { event ->
                toolEvents += event
                store.updateRun(runId) { run ->
                    run.copy(
                        message = event.label ?: run.message,
                        updatedAt = event.at ?: System.currentTimeMillis(),
                    )
                }
            }
            // Replay returns null for routes without a fast path, or when an automatic fast path
            // did not finish. The agent then gets route.sourceText, which for FastPathFirst is the
            // rewritten fast-path source rather than the plain request.
            replayFastPath(runId, route, taskText, onProgress) ?: agentExecutor.execute(
                taskText = taskText,
                sourceText = route.sourceText,
                memoryContext = memoryContext,
                recentMessages = recentConversation,
                activeSkillContext = route.activeSkillContext,
                runStartedAt = started.startedAt,
                onProgress = onProgress,
            )
        }.onSuccess { output ->
            val now = System.currentTimeMillis()
            // The file is stored first so that the run's artifact can carry its file name and MIME
            // type. Both are null when storeRunArtifact returned null.
            val artifactData = output.artifact?.let { storeRunArtifact(it) }
            val artifact = output.artifact?.let { artifact ->
                RunArtifact(
                    id = artifact.id,
                    title = artifact.title,
                    type = artifact.type.displayName,
                    contentMarkdown = artifact.contentMarkdown,
                    fileName = artifactData?.fileName,
                    mimeType = artifactData?.mimeType,
                )
            }
            val artifactEvent = artifactData?.let {
                RunProgressEvent(
                    type = "artifact.saved",
                    label = "Artifact saved",
                    detail = "${it.fileName} saved in DalraVex workspace.",
                    at = now,
                )
            }
            // The fingerprint event is built only when a route was chosen, and it uses the
            // foreground app at completion time.
            val contextEvent = currentRouteForFingerprint?.toContextFingerprintEvent(
                output = output,
                currentAppState = DalraVexAccessibilityService.currentAppState(),
                at = now,
            )
            // uiMetrics is computed from the stored events plus the tool events before
            // run.ui_telemetry events are dropped from what is stored, so the metrics keep
            // telemetry that the event list no longer holds.
            store.updateRun(runId) { run ->
                val nextEvents = run.events + listOfNotNull(artifactEvent, contextEvent)
                run.copy(
                    state = RuntimeRunState.Done,
                    message = "Run completed.",
                    result = toDisplayResult(output),
                    runtimeMs = now - run.startedAt,
                    tokenUsage = run.tokenUsage.merge(output.tokenUsage),
                    uiMetrics = (nextEvents + toolEvents).summarizeRunUiMetrics(),
                    artifact = artifact,
                    updatedAt = now,
                    events = nextEvents.filterNot { it.type == "run.ui_telemetry" },
                )
            }
            // The run is read again after the update so that the remembered summary carries the
            // final state, result and fallback flag.
            routeSkillId?.let { skillId ->
                store.run(runId)?.let { rememberSkillRun(toSkillRunSummary(it, skillId)) }
            }
            // The tool count comes from the output's own events, counting types that start with
            // "tool.".
            store.appendLog(
                "run=$runId state=completed tools=${output.events.count { it.type.startsWith("tool.") }}",
            )
        }.onFailure { error ->
            val now = System.currentTimeMillis()
            val message = error.message ?: error.javaClass.simpleName
            // A stopped explicit fast path gets its own label. usedSkillFallback later recognises
            // the "Fast path stopped" label on runs that lack an execution config event.
            val fastPathStopped = error is LocalFastPathStoppedException
            // Token usage carried by the exception is merged, so a model call that failed mid-run
            // still counts its tokens.
            store.updateRun(runId) { run ->
                val progressEvents = run.events + RunProgressEvent(
                    type = "run_failed",
                    label = if (fastPathStopped) "Fast path stopped" else "Run failed",
                    detail = message,
                    at = now,
                )
                run.copy(
                    state = RuntimeRunState.Failed,
                    message = if (fastPathStopped) "Fast path stopped." else "Task failed.",
                    result = if (fastPathStopped) {
                        "Fast path replay stopped before completion.\n\nReason: $message"
                    } else {
                        "Task failed.\n\nError: $message"
                    },
                    runtimeMs = now - run.startedAt,
                    tokenUsage = run.tokenUsage.merge(error.localModelTokenUsageOrNull()),
                    uiMetrics = (progressEvents + toolEvents).summarizeRunUiMetrics(),
                    updatedAt = now,
                    events = progressEvents.filterNot { it.type == "run.ui_telemetry" },
                )
            }
            routeSkillId?.let { skillId ->
                store.run(runId)?.let { rememberSkillRun(toSkillRunSummary(it, skillId)) }
            }
            store.appendLog("run=$runId state=failed error=$message")
        }
    }

    /**
     * Where the route runs a fast path, replays its structured plan through android_run_mobile_plan,
     * going on from each pause with the remaining steps. A blocked step gets one bounded repair
     * from the model, recorded on the run with its tokens. Null hands the run to the agent: no
     * replayable plan, or an automatic fast path that did not complete. A stopped explicit fast
     * path ends the run with LocalFastPathStoppedException.
     */
    private suspend fun replayFastPath(
        runId: String,
        route: LocalSkillExecutionRoute,
        taskText: String,
        onProgress: suspend (RunProgressEvent) -> Unit,
    ): LocalExecutionOutput? {
        // Only explicit and fast-path-first routes replay; every other mode goes straight to the
        // agent.
        if (route.mode != LocalSkillExecutionRouteMode.ExplicitFastPath && route.mode != LocalSkillExecutionRouteMode.FastPathFirst) return null
        // When no plan can be built from the task, source and skill context, the agent takes over.
        val plan = LocalFastPathReplayPlan.from(taskText, route.sourceText, route.activeSkillContext) ?: return null
        val events = mutableListOf<RunProgressEvent>()
        // Each event is kept for the returned output and also forwarded to onProgress, so the
        // run's status line follows the replay.
        suspend fun emit(event: RunProgressEvent) {
            events += event
            onProgress(event)
        }
        // Returns the plan input last run, whose step indexes the result's execution counts.
        suspend fun replay(planInput: String): Pair<String, LocalToolResult> {
            var input = planInput
            // Runs until the plan runner stops pausing; each pass sends only the steps not yet
            // executed.
            while (true) {
                emit(RunProgressEvent(type = "tool.call", label = "DalraVex Plan", detail = plan.summary, at = System.currentTimeMillis()))
                val result = toolRegistry.execute(LocalToolCall("android_run_mobile_plan", input), route.sourceText)
                val now = System.currentTimeMillis()
                emit(RunProgressEvent(type = "tool.result", label = "DalraVex Plan", detail = result.output.take(600), at = now))
                // The UI telemetry event goes only to onProgress, so it reaches toolEvents and
                // uiMetrics but not the output's event list.
                onProgress(result.toUiTelemetryEvent("android_run_mobile_plan", route.sourceText, fastPathReplay = true, at = now))
                val execution = result.mobilePlanExecution
                // Completed, failed or missing execution data all end the loop; only Paused
                // continues it.
                if (execution?.status != LocalMobilePlanExecutionStatus.Paused) return input to result
                val json = JSONObject(input)
                val steps = json.getJSONArray("steps")
                // Drops the steps already executed and keeps the rest of the JSON as it is.
                // Example: five steps with executedStepCount 2 resend steps 2, 3 and 4, and the
                // runner's indexes then count from that shorter list.
                input = json.put("steps", JSONArray((execution.executedStepCount until steps.length()).map { steps.get(it) })).toString()
            }
        }
        val (input, result) = replay(plan.mobilePlanInput)
        val checkpoint = result.toFastPathCheckpoint()
        val execution = result.mobilePlanExecution
        // A repair is tried only after a failure that came with execution data. A bare tool error
        // goes straight to the final decision.
        val repair = if (checkpoint.ok || execution == null) null else {
            repairFastPath(plan, taskText, input, execution, checkpoint.failure) { replay(it).second }
        }
        if (repair != null) {
            val event = RunProgressEvent(type = "fast_path.repair", label = "Fast path repair", detail = repair.reason, at = System.currentTimeMillis())
            emit(event)
            // The repair's tokens and event are written directly onto the run, because the output
            // built below sets only the answer and events.
            store.updateRun(runId) { run -> run.copy(tokenUsage = run.tokenUsage.merge(repair.tokenUsage), events = run.events + event) }
        }
        // When a repair ran the plan, the repaired replay's result decides the outcome; otherwise
        // the first checkpoint stands.
        val last = repair?.result?.toFastPathCheckpoint() ?: checkpoint
        // On success, the answer is the plan summary followed by the runner's output, and the
        // agent is never called.
        if (last.ok) return LocalExecutionOutput(answer = "${plan.summary}\n\n${last.output}", events = events.toList())
        // A failed automatic fast path hands over to the agent without failing the run; only an
        // explicit request stops it.
        if (route.mode == LocalSkillExecutionRouteMode.FastPathFirst) return null
        // The message lists, one per line and leaving out nulls, the first failure, the repair's
        // reason and, when the repair ran, the failure that followed it.
        throw LocalFastPathStoppedException(
            listOfNotNull(checkpoint.failure, repair?.reason, repair?.result?.let { last.failure }).joinToString("\n"),
        )
    }

    /**
     * Asks the model once to repair the blocked step of input, from the failure and the screen
     * the plan runner read after it, and runs the original plan spliced after the repair. Null
     * when no step of the plan follows the failed one, so no repair could resume it.
     */
    private suspend fun repairFastPath(
        plan: LocalFastPathReplayPlan,
        taskText: String,
        input: String,
        execution: LocalMobilePlanExecution,
        failure: String,
        runPlan: suspend (String) -> LocalToolResult,
    ): LocalFastPathRepairOutcome? {
        // A missing failed-step index is treated as the first step.
        val slice = LocalFastPathRepairSlice.of(input, execution.failedStepIndex ?: 0) ?: return null
        val request = LocalFastPathRepairRequest(
            userGoal = taskText,
            parameters = plan.parameters,
            failedStep = slice.failedStep,
            replacedSegment = slice.replacedSegment,
            resumeChecks = slice.resumeChecks,
            failureEvidence = "$failure\n\n${execution.currentScreenState.orEmpty()}",
            maxActions = FAST_PATH_REPAIR_MAX_ACTIONS,
        )
        // A thrown model error ends the repair with its reason and any tokens the error carried,
        // and no plan is run.
        val completion = runCatching { modelClient.repairFastPathExecution(request) }.getOrElse { error ->
            return LocalFastPathRepairOutcome(tokenUsage = error.localModelTokenUsageOrNull(), reason = "The repair request failed: ${error.message}")
        }
        // A NO_REPAIR answer is its own reason; any other reply that splice refuses is no safe repair.
        val action = runCatching { LocalAgentToolAction.parse(completion.content) }.getOrNull()
        // Only a tool call whose input splice accepts within the action limit becomes a repaired
        // plan. A final answer supplies the reason instead, and any other reply gets the generic
        // reason.
        val repaired = (action as? LocalAgentToolAction.CallTool)?.let { slice.splice(it.input, FAST_PATH_REPAIR_MAX_ACTIONS) }
            ?: return LocalFastPathRepairOutcome(
                tokenUsage = completion.tokenUsage,
                reason = (action as? LocalAgentToolAction.Final)?.answer ?: "The model gave no safe repair.",
            )
        // runPlan is replay from replayFastPath, so the repaired plan also resumes across pauses.
        return LocalFastPathRepairOutcome(
            result = runPlan(repaired),
            tokenUsage = completion.tokenUsage,
            reason = "The model repaired step ${slice.failedStepIndex}; the plan resumed at step ${slice.resumeStepIndex}.",
        )
    }

    /**
     * Completed is the only success. Otherwise the failure text names the step counting from 1:
     * failedStepIndex 2, action tap and reason "not found" give "Step 3 (tap) failed: not found".
     * Without a reason, the output's first line is used.
     */
    private fun LocalToolResult.toFastPathCheckpoint(): LocalFastPathCheckpointResult {
        val execution = mobilePlanExecution
        if (execution?.status == LocalMobilePlanExecutionStatus.Completed) return LocalFastPathCheckpointResult(ok = true, output = output)
        return LocalFastPathCheckpointResult(
            ok = false,
            output = output,
            failure = execution?.failureReason
                ?.let { "Step ${(execution.failedStepIndex ?: 0) + 1} (${execution.failedAction}) failed: $it" }
                ?: output.lineSequence().firstOrNull().orEmpty(),
        )
    }

    /**
     * Every lookup here that needs the full skill list goes through the registry's listDetails.
     */
    private fun localSkillDetails(): List<SkillDetail> {
        return skillRegistry.listDetails()
    }

    // Most recent runs, presented oldest first.
    private fun localMemoryContext(): String =
        store.visibleRuns()
            .sortedByDescending { it.updatedAt }
            .take(LOCAL_REMEMBERED_MEMORY_MAX_ITEMS)
            .reversed()
            .joinToString(separator = "\n\n") { run ->
                val assistantText = run.result ?: run.message
                "task=${run.sessionId}\nuser: ${run.userText.take(LOCAL_REMEMBERED_MEMORY_ITEM_CHARS)}\nassistant: ${assistantText.take(700)}"
            }

    /**
     * History holds only finished or failed runs of the same session, excluding the current run.
     * Only the last six runs are kept, giving at most twelve messages.
     */
    private fun conversationHistoryFor(sessionId: String, excludeRunId: String): List<LocalModelMessage> {
        // Keeps the session's runs, drops the current run and any still running, sorts them oldest
        // first, and keeps the last six.
        val runs = store.visibleRuns()
            .filter { it.sessionId == sessionId && it.runId != excludeRunId }
            .filter { it.state == RuntimeRunState.Done || it.state == RuntimeRunState.Failed }
            .sortedBy { it.updatedAt }
            .takeLast(LOCAL_CONVERSATION_HISTORY_RUN_LIMIT)
        // Each run gives a user message and then an assistant message. A blank side is dropped, so
        // a run can contribute only one message.
        return runs.flatMap { run ->
            listOfNotNull(
                toConversationUserMessage(run).takeIf { it.isNotBlank() }?.let { LocalModelMessage("user", it) },
                toConversationAssistantMessage(run).takeIf { it.isNotBlank() }?.let { LocalModelMessage("assistant", it) },
            )
        }
    }

    /**
     * User text is capped at 4,000 characters and each attachment line at 320, with the truncation
     * marker appended whenever text is cut.
     */
    private fun toConversationUserMessage(run: LocalRuntimeRun): String = buildString {
        append(run.userText.trim().trimForLocalConversation(LOCAL_CONVERSATION_HISTORY_CHARS_PER_MESSAGE))
        if (run.attachments.isNotEmpty()) {
            append("\n\nAttachments:\n")
            run.attachments.forEach { attachment ->
                append("- ")
                append(toDisplayLine(attachment).trimForLocalConversation(LOCAL_ATTACHMENT_CONTEXT_CHARS))
                append('\n')
            }
        }
    }.trim()

    /**
     * Uses the result, or the status message when there is no result, capped at 6,000 characters.
     */
    private fun toConversationAssistantMessage(run: LocalRuntimeRun): String =
        (run.result ?: run.message).trim().trimForLocalConversation(LOCAL_RESULT_CONTEXT_CHARS)

    /**
     * The first non-blank line of the display text, cut to 80 characters, names the task; the
     * default is used only when no non-blank line exists.
     */
    private fun taskTitleFor(run: LocalRuntimeRun): String =
        run.userText
            .lineSequence()
            .firstOrNull { it.isNotBlank() }
            ?.trim()
            ?.take(80)
            ?: "App-local task"

    /**
     * The artifact note is added only when the answer does not already include the artifact's
     * content, so an inline artifact is not announced twice.
     */
    private fun toDisplayResult(output: LocalExecutionOutput): String = buildString {
        append(output.answer.trim())
        output.artifact?.let { artifact ->
            if (!output.answer.contains(artifact.contentMarkdown.trim())) {
                append("\n\n---\nArtifact ready: ")
                append(artifact.title)
            }
        }
    }.trim()

    /**
     * Attachment metadata is listed as text; file contents are not read here.
     */
    private fun toAgentSourceText(run: LocalRuntimeRun): String = buildString {
        append("User request:\n")
        append(run.agentText ?: run.userText)
        if (run.attachments.isNotEmpty()) {
            append("\n\nAttachments visible to the Android app:\n")
            run.attachments.forEach { attachment ->
                append("- ").append(toDisplayLine(attachment)).append('\n')
            }
        }
    }

    // Picks between an explicit fast path, a selected skill, an automatic skill match or the plain agent.
    private fun skillExecutionRouteFor(
        run: LocalRuntimeRun,
        taskTitle: String,
        sourceText: String,
    ): LocalSkillExecutionRoute {
        // The scoring text puts the task title above the full source so that both count toward
        // matches.
        val routeSearchText = "$taskTitle\n\n$sourceText"
        // A `Selected skill id:` line names a skill. An unknown id, or a skill with Broken status,
        // is ignored.
        val explicitSkillId = sourceText.selectedSkillIdDirective()
        val selectedSkill = explicitSkillId
            ?.let { skillRegistry.find(it) }
            ?.takeIf { it.status != SkillStatus.Broken }
        // An explicit fast-path request wins over everything else, even when no skill is found:
        // the route is still ExplicitFastPath, with score 0 and generic context taken from the
        // search text.
        val explicitFastPath = sourceText.isFastPathModeRequest()
        if (explicitFastPath) {
            // A selected skill gets the fixed score 20. Otherwise only the single best automatic
            // match is taken, whatever its score.
            val fastPathRoute = selectedSkill
                ?.let { LocalSkillRouteMatch(it, 20, listOf("Selected from skill page.")) }
                ?: skillRegistry.automaticRoute(routeSearchText, emptyMap(), null, 1).firstOrNull()
            val fastPathScore = fastPathRoute?.score ?: 0
            return LocalSkillExecutionRoute(
                mode = LocalSkillExecutionRouteMode.ExplicitFastPath,
                sourceText = sourceText,
                activeSkillContext = fastPathRoute?.detail?.id
                    ?.let {
                        skillRegistry.activeSkillContextForSkill(
                            skillId = it,
                            score = fastPathScore,
                            fastPathPreferred = true,
                        )
                    }
                    ?: skillRegistry.activeSkillContext(routeSearchText, null),
                skillId = fastPathRoute?.detail?.id,
                skillName = fastPathRoute?.detail?.name,
                score = fastPathScore,
            )
        }
        // A selected skill without a fast-path request gets a skill-guided plan at score 20.
        if (selectedSkill != null) {
            return LocalSkillExecutionRoute(
                mode = LocalSkillExecutionRouteMode.SkillPlan,
                sourceText = sourceText,
                activeSkillContext = skillRegistry.activeSkillContextForSkill(
                    skillId = selectedSkill.id,
                    score = 20,
                    fastPathPreferred = false,
                ),
                skillId = selectedSkill.id,
                skillName = selectedSkill.name,
                score = 20,
            )
        }
        // Requests to send or export a file skip automatic skill matching entirely and go to the
        // plain agent.
        if (sourceText.requestsArtifactFileHandoff()) {
            return LocalSkillExecutionRoute(
                mode = LocalSkillExecutionRouteMode.PlainAgent,
                sourceText = sourceText,
                activeSkillContext = "",
            )
        }
        // Considers the top three matches, keeps those that score at least 8 or match strongly,
        // then drops app-bound skills the query does not point at.
        val candidateRoutes = skillRegistry.automaticRoute(routeSearchText, emptyMap(), null, 3)
            .filterNot { it.score < 8 && !it.isStrongAutomaticSkillMatch(routeSearchText) }
            .filter { it.isCompatibleAutomaticSkillRoute(routeSearchText) }
        // Exactly one survivor is required. None or several, for example scores 15 and 9 both
        // passing, means the plain agent, so an ambiguous request is never bound to a skill.
        val bestRoute = candidateRoutes.singleOrNull()
            ?: return LocalSkillExecutionRoute(
                mode = LocalSkillExecutionRouteMode.PlainAgent,
                sourceText = sourceText,
                activeSkillContext = "",
            )
        val firstFastPath = bestRoute.detail.fastPaths.firstOrNull { it.canRun }
        val strongFastPathMatch = bestRoute.isStrongAutomaticFastPathMatch(routeSearchText)
        // The fast path is tried first only when there is a runnable fast path, a score of 12 or a
        // strong fast-path match, execution wording and no opt-out. Otherwise the skill guides a
        // plan.
        val tryFastPath = shouldTryAutomaticFastPath(
            fastPathAvailable = firstFastPath != null,
            matchScore = bestRoute.score,
            minimumScore = 12,
            strongFastPathMatch = strongFastPathMatch,
            sourceText = sourceText,
        )
        // FastPathFirst rewrites the source text so that replay and the agent both see fast-path
        // instructions. SkillPlan keeps the source as typed.
        return if (tryFastPath) {
            LocalSkillExecutionRoute(
                mode = LocalSkillExecutionRouteMode.FastPathFirst,
                sourceText = toAutoFastPathSource(run, bestRoute.detail, sourceText),
                activeSkillContext = skillRegistry.activeSkillContextForSkill(
                    skillId = bestRoute.detail.id,
                    score = bestRoute.score,
                    fastPathPreferred = true,
                ),
                skillId = bestRoute.detail.id,
                skillName = bestRoute.detail.name,
                score = bestRoute.score,
            )
        } else {
            LocalSkillExecutionRoute(
                mode = LocalSkillExecutionRouteMode.SkillPlan,
                sourceText = sourceText,
                activeSkillContext = skillRegistry.activeSkillContextForSkill(
                    skillId = bestRoute.detail.id,
                    score = bestRoute.score,
                    fastPathPreferred = false,
                ),
                skillId = bestRoute.detail.id,
                skillName = bestRoute.detail.name,
                score = bestRoute.score,
            )
        }
    }

    // An app-bound skill is only routed automatically when the query names the skill, scores high, or mentions one of its app hints.
    private fun LocalSkillRouteMatch.isCompatibleAutomaticSkillRoute(query: String): Boolean {
        // Packages come from appPackages, or from the single appPackage when that list is empty.
        // Skills with no package are always compatible.
        val routePackages = detail.appPackages
            .ifEmpty { listOfNotNull(detail.appPackage) }
            .filter { it.isNotBlank() }
        if (routePackages.isEmpty()) return true

        val normalizedQuery = query.lowercase(Locale.US)
        // The skill's full name appearing in the query, ignoring case, is enough.
        if (detail.name.isNotBlank() && normalizedQuery.contains(detail.name.lowercase(Locale.US))) return true
        if (score >= 12) return true

        // Example: package com.example.notes yields the hints example, notes and note, so "add a
        // note" passes even at a score of 8.
        val appHints = routeAppHints(detail, routePackages)
        // With no usable hints, the score alone decides, at 7 or more.
        if (appHints.isEmpty()) return score >= 7
        return appHints.any { hint -> normalizedQuery.contains(hint) }
    }

    /**
     * Hints come from package segments and from word tokens of the name, primary use, description
     * and tags, all lowercased.
     */
    private fun routeAppHints(skill: SkillDetail, appPackages: List<String>): Set<String> {
        val hints = mutableSetOf<String>()
        appPackages.forEach { packageName ->
            packageName.split('.').forEach { token -> hints.addRouteHintToken(token) }
        }
        listOf(skill.name, skill.primaryUse, skill.description, skill.tags.joinToString(" "))
            .forEach { text ->
                Regex("[a-z0-9]+").findAll(text.lowercase(Locale.US)).forEach { match ->
                    hints.addRouteHintToken(match.value)
                }
            }
        return hints
    }

    private fun MutableSet<String>.addRouteHintToken(token: String) {
        val normalized = token.trim().lowercase(Locale.US)
        // Tokens under four characters and filler words are dropped. A plural longer than four
        // letters also adds its singular, so "notes" adds both "notes" and "note", while "bus" is
        // dropped outright.
        if (normalized.length < 4 || normalized in AUTO_SKILL_ROUTE_HINT_STOPWORDS) return
        add(normalized)
        if (normalized.endsWith("s") && normalized.length > 4) add(normalized.dropLast(1))
    }

    /**
     * The prefix contains "Fast path mode" and "Fast path steps:", which isFastPathModeRequest
     * detects if this text is checked again.
     */
    private fun toAutoFastPathSource(
        run: LocalRuntimeRun,
        skill: SkillDetail,
        sourceText: String,
    ): String = buildString {
        appendLine("Fast path mode.")
        appendLine("Use the `${skill.name}` fast path first because this task is a high-confidence match.")
        appendLine("Treat fast path steps as semantic checkpoints, not blind coordinates. If the next target is not visible after a refresh or screen transition, inspect once, wait briefly, or scroll a small amount toward the likely content area before tapping. If replay still cannot safely complete, stop replay and continue with the skill-guided plan.")
        appendLine()
        appendLine("Fast path steps:")
        appendLine("- Replay the structured Local Fast Path Plan from skill `${skill.id}`.")
        appendLine()
        // The goal line is the first non-blank line of the display text, or of the prompt when the
        // display text is blank.
        appendLine("User goal: ${run.userText.ifBlank { run.prompt }.lineSequence().firstOrNull { it.isNotBlank() } ?: run.userText.ifBlank { run.prompt }}")
        appendLine()
        append(sourceText)
    }

    /**
     * success is false only for Failed runs; Running and Unknown both count as success. Progress
     * text and detail come from the last visible event, falling back to the run message.
     */
    private fun toRunStatusResult(run: LocalRuntimeRun): RunStatusResult {
        val progressEvents = visibleProgressEvents(run)
        return RunStatusResult(
            success = run.state != RuntimeRunState.Failed,
            runId = run.runId,
            sessionId = run.sessionId,
            state = run.state,
            message = run.message,
            result = run.result,
            progress = RunProgress(
                text = progressEvents.lastOrNull()?.label ?: run.message,
                detail = progressEvents.lastOrNull()?.detail,
                updatedAt = run.updatedAt,
                events = progressEvents,
            ),
            prompt = run.prompt,
            userText = run.userText,
            attachments = run.attachments,
            startedAt = run.startedAt,
            updatedAt = run.updatedAt,
            runtimeMs = run.runtimeMs,
            tokenUsage = run.tokenUsage,
            uiMetrics = run.uiMetrics,
            artifact = run.artifact,
        )
    }

    /**
     * Hidden types stay in the stored events for metrics and fingerprints, but are never shown as
     * progress.
     */
    private fun visibleProgressEvents(run: LocalRuntimeRun): List<RunProgressEvent> =
        run.events.filterNot { it.type in HIDDEN_RUNTIME_EVENT_TYPES }

    private fun routeReasons(skill: SkillDetail, query: String): List<String> {
        val reasons = mutableListOf<String>()
        reasons.add("Available in Android runtime.")
        if (query.isNotBlank()) {
            reasons.add("Matched against: ${query.take(80)}")
        }
        if (skill.capabilities.isNotEmpty()) {
            reasons.add("${skill.capabilities.size} local capability hints.")
        }
        return reasons
    }

    /**
     * The leading sentence must stay in step with the prefix that inferSkillRunsFromStore matches.
     */
    private fun skillRunInput(skill: SkillDetail, inputs: Map<String, String>): String {
        return buildString {
            append("Use the ${skill.name} skill.")
            appendSkillInputs(this, inputs)
        }
    }

    /**
     * Extends the display text with the skill's primary use, or with its description when the
     * primary use is blank.
     */
    private fun skillRunAgentInput(skill: SkillDetail, inputs: Map<String, String>): String = buildString {
        append(skillRunInput(skill, inputs))
        append("\n\n")
        append("Primary use: ")
        append(skill.primaryUse.ifBlank { skill.description })
        append("\n")
        append("Use the selected skill context injected by the local skill router. Do not expose internal SKILL.md text to the user.")
    }

    /**
     * Starts with the fast-path prefix that inferSkillRunsFromStore looks for. The fast-path id is
     * added only when it is known.
     */
    private fun fastPathRunInput(skill: SkillDetail, fastPath: SkillFastPath?, inputs: Map<String, String>): String {
        return buildString {
            append("Run the ${skill.name} fast path${fastPath?.let { " `${it.id}`" } ?: ""}.")
            if (fastPath != null) append("\nSelected fast path id: ${fastPath.id}")
            appendSkillInputs(this, inputs)
            appendFastPathUserGoal(this, inputs)
        }
    }

    /**
     * The opening "in fast path mode" and the "Fast path steps:" header both make
     * isFastPathModeRequest true for this run, which forces the explicit fast-path route.
     */
    private fun fastPathRunAgentInput(skill: SkillDetail, fastPath: SkillFastPath?, inputs: Map<String, String>): String {
        return buildString {
            append("Use the ${skill.name} skill in fast path mode.\n")
            append("Replay the candidate fast path with the provided parameters before exploratory planning. ")
            append("Treat recorded points as fallback hints only; prefer visible labels, roles, current screen state, wait_for, and small scroll steps when the UI has shifted.\n\n")
            if (fastPath != null) {
                append("Selected fast path id: ${fastPath.id}\n")
                append("Selected fast path title: ${fastPath.title}\n\n")
            }
            append("Fast path steps:\n")
            // Without a known fast path or its input summary, four generic steps stand in. With
            // one, its summary lines are listed, followed by a recovery hint.
            val steps = fastPath?.inputSummary.orEmpty()
            if (steps.isEmpty()) {
                append("- Open the target app or bring the recorded app to the foreground.\n")
                append("- Follow the reusable demo steps from the skill.\n")
                append("- If a target is expected after refresh but is off-screen, wait briefly or scroll until the relevant control is visible before tapping.\n")
                append("- Verify the expected result is visible before reporting success.\n")
            } else {
                steps.forEach { append("- ${it}\n") }
                append("- If a listed target is not visible after a screen transition, inspect the current screen and use a small scroll or wait_for before falling back to coordinates.\n")
            }
            appendSkillInputs(this, inputs)
            appendFastPathUserGoal(this, inputs)
            // The skill's own plan JSON or plan section is appended last when the skill context
            // has one.
            val localPlan = localFastPathPlanContext(skill, fastPath?.id)
            if (localPlan.isNotBlank()) {
                append("\n\n")
                append(localPlan)
            }
        }
    }

    /**
     * Only the `title` and `body` inputs are used. Example: title "Groceries" and body "milk"
     * append "User goal: create a note milk with title Groceries"; when both are blank, nothing is
     * appended.
     */
    private fun appendFastPathUserGoal(builder: StringBuilder, inputs: Map<String, String>) {
        val title = inputs["title"].orEmpty()
        val body = inputs["body"].orEmpty()
        if (title.isBlank() && body.isBlank()) return
        builder.append("\nUser goal: ")
        if (body.isNotBlank()) builder.append("create a note ").append(body)
        if (title.isNotBlank()) builder.append(" with title ").append(title)
        builder.append('\n')
    }

    /**
     * Inputs are sorted by key so that the same inputs always produce the same text. Blank values
     * show as "(empty)".
     */
    private fun appendSkillInputs(builder: StringBuilder, inputs: Map<String, String>) {
        builder.append("\n\nInputs:\n")
        if (inputs.isEmpty()) {
            builder.append("No explicit inputs provided.")
        } else {
            inputs.toSortedMap().forEach { (key, value) ->
                builder.append("- ").append(key).append(": ").append(value.ifBlank { "(empty)" }).append('\n')
            }
        }
    }

    /**
     * Finds the skill's fast-path plan in its context: the JSON block whose id, or the slug of its
     * title or name, equals fastPathId, or the first block when no id is given. A found block is
     * returned fenced under a plan heading. Otherwise the raw plan section up to the next `## `
     * heading is returned, capped at 5,000 characters, or an empty string when the context has no
     * such section.
     */
    private fun localFastPathPlanContext(detail: SkillDetail, fastPathId: String? = null): String {
        val context = skillRegistry.skillContext(detail.id)
        val json = context.localFastPathJsonBlocks().firstOrNull { block ->
            if (fastPathId.isNullOrBlank()) true
            else runCatching {
                val obj = JSONObject(block)
                // A block that does not parse as JSON does not match.
                val id = obj.optString("id").ifBlank {
                    obj.optString("title").slugify().ifBlank { obj.optString("name").slugify() }
                }
                id == fastPathId
            }.getOrDefault(false)
        }
        if (json != null) {
            val pretty = json
            return buildString {
                append("## Local Fast Path Plan\n\n```json\n")
                append(pretty)
                append("\n```\n")
            }.trim()
        }
        // The plural section heading is preferred over the plan heading when both exist.
        val section = context.indexOf("## Local Fast Paths", ignoreCase = true).let { start ->
            if (start >= 0) context.substring(start)
            else {
                val planStart = context.indexOf("## Local Fast Path Plan", ignoreCase = true)
                if (planStart >= 0) context.substring(planStart) else return ""
            }
        }
        // substringBefore returns the whole section when no later heading follows.
        val nextSection = section.substringBefore("\n## ").trim()
        return if (nextSection.length > 5000) nextSection.take(5000) + "\n...[truncated]" else nextSection
    }

    /**
     * Example: "photo.jpg (image/jpeg), 2048 bytes, local path: /sdcard/photo.jpg". Size and path
     * are left out when they are null.
     */
    private fun toDisplayLine(attachment: IntentAttachment): String = buildString {
        append(attachment.displayName)
        append(" (")
        append(attachment.mimeType)
        append(")")
        attachment.sizeBytes?.let { append(", ").append(it).append(" bytes") }
        attachment.localPath?.let { append(", local path: ").append(it) }
    }

    /**
     * Counts are list sizes; run statistics are copied straight from the detail.
     */
    private fun SkillDetail.toSummary() = SkillSummary(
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
        routeCount = executionRoutes.size,
        fastPathCount = fastPaths.size,
        knowledgeCount = knowledge.size,
        lastRunAt = lastRunAt,
        successCount = successCount,
        failureCount = failureCount,
        requiresConfirmation = requiresConfirmation,
    )

    private companion object {
        private const val AUTO_FAST_PATH_SCORE = 12
        private const val AUTO_SKILL_CONTEXT_SCORE = 8
        private const val AUTO_SKILL_PLAN_SCORE = 5
        private const val DIRECTED_SKILL_SCORE = 20
        private const val FAST_PATH_REPAIR_MAX_ACTIONS = 3
        private const val KEY_SKILL_RUNS = "skill_runs"
        private const val MAX_CONVERSATION_ASSISTANT_CHARS = 6000
        private const val MAX_CONVERSATION_ATTACHMENT_CHARS = 320
        private const val MAX_CONVERSATION_CONTEXT_RUNS = 6
        private const val MAX_CONVERSATION_USER_CHARS = 4000
        private const val MAX_SKILL_RUN_INDEX = 120
        private const val TERMUX_REQUIRED_TERMINAL = "Shell access requires the optional Termux/OpenClaw backend."
        // storeRunArtifact always writes text artifacts again, while other types with the same
        // title are reused.
        private val TEXT_ARTIFACT_MIME_TYPES = setOf("text/plain", "text/markdown")
        // Every entry is at least four letters long, because shorter tokens are dropped before
        // this set is checked.
        private val AUTO_SKILL_ROUTE_HINT_STOPWORDS = setOf(
            "android", "mobile", "local", "skill", "task",
            "demo", "recorded", "create", "open", "with", "from", "this", "that", "input", "field", "value",
            "title", "body",
        )
    }
}

// A run counts for a skill generation when it targets that skill and did not start before the generation was created.
private fun belongsToSkillGeneration(
    summary: SkillRunSummary,
    skillId: String,
    skillCreatedAt: Long?,
): Boolean {
    if (summary.skillId != skillId) return false
    // Without a creation time or a start time, the run cannot be dated against the generation, so
    // it is kept. Example: created at 1,000 and started at 999 is excluded; started at 1,000
    // counts.
    val generationStart = skillCreatedAt ?: return true
    val startedAt = summary.startedAt ?: return true
    return startedAt >= generationStart
}

private const val LOCAL_CONVERSATION_HISTORY_RUN_LIMIT = 6

/**
 * The truncation marker is added after this many characters, so a cut message is slightly longer
 * than the limit.
 */
private const val LOCAL_CONVERSATION_HISTORY_CHARS_PER_MESSAGE = 4_000

private const val LOCAL_ATTACHMENT_CONTEXT_CHARS = 320

private const val LOCAL_RESULT_CONTEXT_CHARS = 6_000

/**
 * localMemoryContext takes this many of the most recently updated runs and lists them oldest
 * first.
 */
private const val LOCAL_REMEMBERED_MEMORY_MAX_ITEMS = 8

/**
 * Caps the user text of each remembered run; the assistant text is capped at 700 characters
 * inline.
 */
private const val LOCAL_REMEMBERED_MEMORY_ITEM_CHARS = 500

/**
 * Also listed in HIDDEN_RUNTIME_EVENT_TYPES, so fingerprints are stored but never shown.
 */
private const val SKILL_CONTEXT_FINGERPRINT_EVENT_TYPE = "skill_context.fingerprint"

/**
 * Events of these types stay out of progress lists and status lines. run.ui_telemetry is also
 * dropped from the stored events once a run ends.
 */
internal val HIDDEN_RUNTIME_EVENT_TYPES = setOf(
  SKILL_CONTEXT_FINGERPRINT_EVENT_TYPE,
  "run.execution_config",
  "run.ui_telemetry",
  "run.ui_effect_verification",
)

/**
 * Words too generic to tell skills apart. Tokens shorter than three characters are dropped before
 * this set is checked, so two-letter words need no entry.
 */
private val AUTOMATIC_ROUTE_IDENTITY_STOPWORDS = setOf(
  "the", "and", "for", "with", "from", "into", "this", "that", "user", "request",
  "app", "apps", "android", "google", "mobile", "local", "skill", "task", "demo",
  "recorded", "reusable", "guidance", "workflow", "fast", "path", "plan", "title",
  "body", "content", "text", "input", "value", "field", "optional", "test", "com",
)

/**
 * Example: limit 5 and "abcdefgh" give "abcde\n...[truncated]". Text at or under the limit is only
 * trimmed.
 */
internal fun String.trimForLocalConversation(limit: Int): String {
  val clean = trim()
  return if (clean.length <= limit) clean else clean.take(limit) + "\n...[truncated]"
}

/**
 * Stable names used in the execution config telemetry.
 */
internal fun LocalSkillExecutionRouteMode.metricsValue(): String =
  when (this) {
    LocalSkillExecutionRouteMode.PlainAgent -> "plain_agent"
    LocalSkillExecutionRouteMode.SkillPlan -> "skill_plan"
    LocalSkillExecutionRouteMode.FastPathFirst -> "fast_path_first"
    LocalSkillExecutionRouteMode.ExplicitFastPath -> "explicit_fast_path"
  }

/**
 * A `Route preference: fast_path_first` line, or either fast-path phrase anywhere in the text,
 * counts, ignoring case.
 */
internal fun String.isFastPathModeRequest(): Boolean {
  val preference = skillRoutePreference()
  if (preference.equals("fast_path_first", ignoreCase = true)) return true
  return contains("fast path mode", ignoreCase = true) ||
    contains("Fast path steps:", ignoreCase = true)
}

/**
 * All four conditions must hold. Example: a fast path is available and the score is 10 with no
 * strong match, so the score test fails even when the text has execution wording.
 */
fun shouldTryAutomaticFastPath(
  fastPathAvailable: Boolean,
  matchScore: Int,
  minimumScore: Int,
  strongFastPathMatch: Boolean,
  sourceText: String,
): Boolean =
  fastPathAvailable &&
    (matchScore >= minimumScore || strongFastPathMatch) &&
    sourceText.hasSkillExecutionIntent() &&
    !sourceText.requestsSkillPlanOnly()

/** Status eligibility, user consent, execution intent, match qualification, and runnable readiness must all hold. */
fun canAutoRunLocalFastPath(
  status: SkillStatus,
  allowAutoFastPath: Boolean,
  executionIntent: Boolean,
  matchQualified: Boolean,
  hasRunnableFastPath: Boolean,
): Boolean =
  status.isEligibleForAutomaticRouting() &&
    allowAutoFastPath &&
    executionIntent &&
    matchQualified &&
    hasRunnableFastPath

/**
 * A `Route preference: skill_guided_plan` line, or any opt-out phrase in English or Chinese
 * matched as a substring, keeps a fast path from being tried automatically.
 */
private fun String.requestsSkillPlanOnly(): Boolean {
  val lower = lowercase(Locale.US)
  val preference = skillRoutePreference()
  if (preference.equals("skill_guided_plan", ignoreCase = true)) return true
  return listOf(
    "without fast path",
    "no fast path",
    "don't use fast path",
    "do not use fast path",
    "不用 fast",
    "不要用 fast",
    "不用fast",
    "不要用fast",
    "不要快速路径",
    "不用快速路径",
  ).any { lower.contains(it) }
}

/**
 * Checks run in order and the first decisive one wins: fast-path mode means yes, a plan-only
 * preference or opt-out means no, question or management wording means no, a recognised action
 * word means yes, and otherwise a list of run verbs decides.
 */
fun String.hasSkillExecutionIntent(): Boolean {
  val lower = lowercase(Locale.US)
  if (isFastPathModeRequest()) return true
  if (skillRoutePreference().equals("skill_guided_plan", ignoreCase = true)) return false
  if (requestsSkillPlanOnly()) return false
  // Hints are matched as plain substrings, so they also hit inside longer words: "playlist"
  // contains "list" and reads as a non-execution request.
  val nonExecutionHints = listOf(
    "what is",
    "what does",
    "what can",
    "how to",
    "how do",
    "how can",
    "how to use",
    "explain",
    "describe",
    "show me",
    "list",
    "review",
    "improve",
    "edit",
    "delete",
    "share",
    "export",
    "rename",
    "为什么",
    "是什么",
    "有什么用",
    "什么用",
    "怎么用",
    "解释",
    "说明",
    "查看",
    "展示",
    "列出",
    "评估",
    "修改",
    "删除",
    "分享",
    "导出",
  )
  if (nonExecutionHints.any(lower::contains)) return false
  // Any action family found by automaticRouteActionFamilies counts as execution intent.
  if (automaticRouteActionFamilies().isNotEmpty()) return true
  // These are substrings too. "do " and "open " carry a trailing space, so they need a following
  // word.
  return listOf(
    "use",
    "run",
    "execute",
    "perform",
    "do ",
    "open ",
    "start ",
    "create",
    "make",
    "refresh",
    "like",
    "post",
    "send",
    "install",
    "play",
    "用",
    "运行",
    "执行",
    "帮我",
    "打开",
    "开始",
    "创建",
    "刷新",
    "点赞",
    "发送",
    "安装",
    "播放",
  ).any(lower::contains)
}

/**
 * Requires a shared action family, plus either at least two shared identity
 * terms or one shared term that also appears in the skill's app packages.
 */
fun LocalSkillRouteMatch.isStrongAutomaticSkillMatch(query: String): Boolean {
  // Example: the query "create recipe card" and a skill named "Recipe card creator" share the
  // create family and the identity terms recipe and card, so the match is strong.
  val queryActions = query.automaticRouteActionFamilies()
  if (queryActions.isEmpty()) {
    return false
  }
  val capabilityText = buildString {
    append(detail.name)
    detail.fastPaths.forEach { append(' ').append(it.title) }
  }
  // Actions come from the name and fast-path titles. Only when those yield none are the primary
  // use and description used.
  val capabilityActions = capabilityText.automaticRouteActionFamilies()
    .ifEmpty { "${detail.primaryUse} ${detail.description}".automaticRouteActionFamilies() }
  if (queryActions.intersect(capabilityActions).isEmpty()) {
    return false
  }

  val skillText = buildString {
    append(detail.name).append(' ')
    append(detail.primaryUse).append(' ')
    append(detail.description).append(' ')
    append(detail.tags.joinToString(" ")).append(' ')
    append(detail.overview.whenToUse.joinToString(" ")).append(' ')
    val routePackages = detail.appPackages.ifEmpty { listOfNotNull(detail.appPackage) }
    append(routePackages.joinToString(" ")).append(' ')
    detail.fastPaths.forEach { path ->
      append(path.title).append(' ')
      append(path.description).append(' ')
    }
  }
  val queryIdentity = query.automaticRouteIdentityTerms()
  val skillIdentity = skillText.automaticRouteIdentityTerms()
  val sharedIdentity = queryIdentity.intersect(skillIdentity)
  if (sharedIdentity.size >= 2) return true
  val routePackages = detail.appPackages.ifEmpty { listOfNotNull(detail.appPackage) }
  val packageTerms = routePackages.joinToString(" ").automaticRouteIdentityTerms()
  // With fewer than two shared terms, a shared term must also be a word of the app packages.
  // Package org.example.recipes gives terms including example and recipe, so sharing only recipe
  // still counts.
  return sharedIdentity.any(packageTerms::contains)
}

/**
 * A strong fast-path match is a strong skill match on a skill that has at least one runnable fast
 * path.
 */
fun LocalSkillRouteMatch.isStrongAutomaticFastPathMatch(query: String): Boolean =
  detail.fastPaths.any { it.canRun } && isStrongAutomaticSkillMatch(query)

/**
 * English words are tokenised and mapped through automaticRouteActionFamily. The Chinese phrases
 * are matched as substrings and add their families directly.
 */
private fun String.automaticRouteActionFamilies(): Set<String> {
  val lower = lowercase(Locale.US)
  val tokens = buildSet {
    Regex("[a-z0-9]+")
      .findAll(lower)
      .mapNotNullTo(this) { token -> token.value.automaticRouteActionFamily() }
  }.toMutableSet()
  if (listOf("创建", "新增", "写", "撰写", "新建").any(lower::contains)) tokens.add("create")
  if (listOf("保存", "收藏", "加星").any(lower::contains)) tokens.add("save")
  if (listOf("搜索", "查找", "寻找").any(lower::contains)) tokens.add("search")
  if (listOf("发送", "发消息").any(lower::contains)) tokens.add("send")
  if (listOf("更新", "编辑", "修改").any(lower::contains)) tokens.add("update")
  if (listOf("删除", "移除").any(lower::contains)) tokens.add("delete")
  if (listOf("压缩", "打包", "归档").any(lower::contains)) tokens.add("compress")
  if (listOf("打开", "启动").any(lower::contains)) tokens.add("open")
  if (listOf("设置", "启用", "关闭").any(lower::contains)) tokens.add("configure")
  return tokens
}

/**
 * Prefix rules map word forms to a family: "scheduled" and "drafting" are create, "launching" is
 * open, "share" is send, and "post" is publish. Checks run top to bottom, so a word matching
 * several prefixes takes the first family.
 */
private fun String.automaticRouteActionFamily(): String? =
  when {
    startsWith("creat") ||
      startsWith("writ") ||
      startsWith("compos") ||
      startsWith("draft") ||
      startsWith("schedul") ||
      this in setOf("add", "make", "new") -> "create"

    startsWith("sav") ||
      startsWith("bookmark") ||
      startsWith("favorit") ||
      startsWith("favourit") ||
      this == "star" -> "save"

    startsWith("search") || startsWith("find") || startsWith("locat") -> "search"
    startsWith("send") || startsWith("messag") || this == "share" -> "send"
    startsWith("updat") || startsWith("edit") || startsWith("modif") || startsWith("chang") -> "update"
    startsWith("delet") || startsWith("remov") || startsWith("eras") -> "delete"
    startsWith("compress") || startsWith("archiv") || this == "zip" || this == "zipped" -> "compress"
    startsWith("open") || startsWith("launch") || startsWith("start") -> "open"
    startsWith("configur") ||
      startsWith("enabl") ||
      startsWith("disabl") ||
      startsWith("toggl") ||
      this in setOf("set", "turn") -> "configure"

    startsWith("install") -> "install"
    startsWith("play") -> "play"
    startsWith("refresh") -> "refresh"
    startsWith("publish") || this == "post" -> "publish"
    else -> null
  }

/**
 * Identity terms are lowercase runs of letters, digits, underscores or CJK characters, at least
 * three long, excluding stopwords and action words, then made singular. Example:
 * "com.example.notes" gives example and note.
 */
private fun String.automaticRouteIdentityTerms(): Set<String> =
  Regex("[a-z0-9_\\u4e00-\\u9fff]+")
    .findAll(lowercase(Locale.US))
    .map { it.value }
    .filter { token ->
      token.length >= 3 &&
        token !in AUTOMATIC_ROUTE_IDENTITY_STOPWORDS &&
        token.automaticRouteActionFamily() == null
    }
    .map { token -> token.automaticRouteSingular() }
    .toSet()

/**
 * Example: "stories" becomes "story", "notes" becomes "note", "class" stays, and "ties", too short
 * for the first rule, becomes "tie".
 */
private fun String.automaticRouteSingular(): String =
  when {
    length > 4 && endsWith("ies") -> dropLast(3) + "y"
    length >= 4 && endsWith('s') && !endsWith("ss") -> dropLast(1)
    else -> this
  }

internal fun String.selectedSkillIdDirective(): String? = directiveValue("Selected skill id")

private fun String.skillRoutePreference(): String? = directiveValue("Route preference")

/**
 * Takes the first line that starts with the label and a colon, ignoring case and surrounding
 * spaces. The value is everything after the first colon, trimmed, and a blank value counts as
 * absent. Example: "selected skill id: notes-2" yields "notes-2".
 */
private fun String.directiveValue(label: String): String? =
  lineSequence()
    .map { it.trim() }
    .firstOrNull { line -> line.startsWith("$label:", ignoreCase = true) }
    ?.substringAfter(':')
    ?.trim()
    ?.takeIf { it.isNotBlank() }

/**
 * Android 13 added the PackageInfoFlags overload; older releases use the int-flags form. Any
 * failure or a blank name gives "local".
 */
internal fun Context.appVersionName(): String =
  runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).versionName
    } else {
      @Suppress("DEPRECATION")
      packageManager.getPackageInfo(packageName, 0).versionName
    }
  }.getOrNull().orEmpty().ifBlank { "local" }

/**
 * The package part of a package name or `package/.Activity` component, or null when the text is not
 * a dotted package name (an app label nothing resolved).
 */
private fun androidPackageNameOrNull(packageOrComponent: String): String? =
  packageOrComponent.substringBefore('/').trim()
    .takeIf { Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+").matches(it) }

/** Maps common app names to their package ids. */
internal fun knownAppPackage(input: String): String? =
  when (input.normalizedAppName()) {
    "playstore", "googleplay", "googleplaystore" -> "com.android.vending"
    "keep", "keepnote", "keepnotes", "googlekeep", "googlenotes", "googlekeepnotes" -> "com.google.android.keep"
    "chrome", "googlechrome" -> "com.android.chrome"
    "gmail", "googlemail" -> "com.google.android.gm"
    "maps", "googlemaps" -> "com.google.android.apps.maps"
    "youtube" -> "com.google.android.youtube"
    else -> null
  }

/**
 * Example: "Notes & Lists!" becomes "notesandlists"; only ASCII letters and digits survive.
 */
internal fun String.normalizedAppName(): String =
  lowercase(Locale.US)
    .replace("&", "and")
    .replace(Regex("[^a-z0-9]+"), "")

/**
 * A JSON object input reads its query, role, limit and actionable flag from the first of several
 * accepted key names, with a default limit of 24. Plain text becomes a query with the same
 * defaults, unless it is blank or a generic screen request, in which case the result is null.
 */
internal fun String.toScreenQueryInput(): ScreenQueryInput? {
  val json = asJsonObjectOrNull()
  if (json != null) {
    return ScreenQueryInput(
      query = firstString(json, "query", "q", "text", "label", "id", "target").orEmpty(),
      role = firstString(json, "role", "class", "type"),
      limit = firstInt(json, "limit", "maxRows", "maxNodes") ?: 24,
      actionableOnly = json.optBoolean("actionableOnly", json.optBoolean("actionable", false)),
    )
  }
  val clean = trim()
  return clean.takeUnless { it.isBlank() || it.isGenericScreenRequest() }?.let {
    ScreenQueryInput(query = it, role = null, limit = 24, actionableOnly = false)
  }
}

private fun String.toOcrQuery(): String {
  val json = asJsonObjectOrNull()
  if (json != null) return firstString(json, "query", "q", "text", "target").orEmpty()
  val clean = trim()
  return clean.takeUnless { it.isGenericScreenRequest() }.orEmpty()
}

/**
 * Case and runs of whitespace are normalised before an exact match, so "Read  The Screen" counts
 * but "read the screen please" does not.
 */
private fun String.isGenericScreenRequest(): Boolean {
  val normalized = lowercase(Locale.ROOT)
    .replace("\\s+".toRegex(), " ")
    .trim()
  return normalized in setOf(
    "screen",
    "current screen",
    "screenshot",
    "current screenshot",
    "ocr",
    "read screen",
    "read the screen",
    "android screen ocr",
    "accessibility snapshot",
    "界面",
    "屏幕",
    "当前屏幕",
    "截图",
    "当前截图",
  )
}

/**
 * Needs both a transfer verb and an artifact word, matched as substrings: "share the report"
 * qualifies, "share this" does not.
 */
internal fun String.requestsArtifactFileHandoff(): Boolean {
  val normalized = lowercase(Locale.US)
  val transferVerb = listOf(
    "send",
    "share",
    "export",
    "download",
    "attach",
    "save as",
    "发送",
    "分享",
    "导出",
    "发给",
    "传给",
  ).any(normalized::contains)
  val artifactWord = listOf(
    "file",
    "artifact",
    "document",
    "report",
    ".txt",
    ".md",
    "文件",
    "文档",
    "报告",
  ).any(normalized::contains)
  return transferVerb && artifactWord
}

/**
 * Only text that starts with { and ends with } is parsed, and a parse error gives null like any
 * other text.
 */
private fun String.asJsonObjectOrNull(): JSONObject? =
  runCatching {
    trim().takeIf { it.startsWith("{") && it.endsWith("}") }?.let(::JSONObject)
  }.getOrNull()

/**
 * Returns the value of the first listed key that is non-blank after trimming, so an empty "query"
 * lets "q" supply the value.
 */
private fun firstString(json: JSONObject, vararg names: String): String? {
  names.forEach { name ->
    if (json.has(name)) {
      val value = json.optString(name).trim()
      if (value.isNotBlank()) return value
    }
  }
  return null
}

/**
 * Skips null and non-positive values. optInt gives 0 for text that is not a number, so such text
 * is skipped too.
 */
private fun firstInt(json: JSONObject, vararg names: String): Int? {
  names.forEach { name ->
    if (json.has(name) && !json.isNull(name)) {
      json.optInt(name).takeIf { it > 0 }?.let { return it }
    }
  }
  return null
}

/**
 * Null gives false.
 */
fun String?.requiresAccessibilityDisclosure(): Boolean {
  return this?.contains("accessibility", ignoreCase = true) == true
}

/**
 * One recognised label pins the share to that mail app's package; any other target, or null, gives
 * null.
 */
internal fun String?.emailSharePackageName(): String? {
  val label = this?.lowercase(Locale.US).orEmpty()
  return when {
    label.contains("gmail") -> "com.google.android.gm"
    else -> null
  }
}

internal fun String.looksLikeEmailAddress(): Boolean =
  Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(trim())

/**
 * Collects fenced code blocks, with or without a json tag, from the `## Local Fast Paths` and `##
 * Local Fast Path Plan` sections. When neither heading stands on its own line, the text from the
 * first `## Local Fast Path Plan` found anywhere, up to the next heading, is searched instead.
 * Blocks are trimmed, blank ones are dropped and duplicates removed.
 */
internal fun String.localFastPathJsonBlocks(): List<String> =
  listOf("Local Fast Paths", "Local Fast Path Plan")
    .mapNotNull { sectionMarkdown(it).takeIf(String::isNotBlank) }
    .ifEmpty {
      listOfNotNull(
        indexOf("## Local Fast Path Plan", ignoreCase = true)
          .takeIf { it >= 0 }
          ?.let { start ->
            substring(start).substringBefore("\n## ", substring(start))
          },
      )
    }
    .asSequence()
    .flatMap { section ->
      Regex("(?s)```\\s*(?:json)?\\s*\\n?(.*?)\\n?```").findAll(section)
    }
    .map { it.groupValues[1].trim() }
    .filter(String::isNotBlank)
    .distinct()
    .toList()

/**
 * The heading line must match `## title` exactly after trimming. The section runs to the next line
 * starting with `## `, so `###` subsections stay inside it.
 */
private fun String.sectionMarkdown(title: String): String {
  val lines = lineSequence().toList()
  val start = lines.indexOfFirst { it.trim().equals("## $title", ignoreCase = true) }
  if (start < 0) return ""
  val nextTitle = lines.drop(start + 1).indexOfFirst { it.trim().startsWith("## ") }
  // Without a later heading, the section runs to the end of the text.
  val end = if (nextTitle < 0) lines.size else start + 1 + nextTitle
  return lines.subList(start, end).joinToString("\n").trim()
}
