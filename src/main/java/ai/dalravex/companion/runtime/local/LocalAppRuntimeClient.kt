package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.SkillRunSummary
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class LocalAppRuntimeClient(context: Context) : RuntimeClient {
    /**
     * The application context is held so these long-lived stores and the IO scope don't keep an
     * Activity alive.
     */
    private val appContext = context.applicationContext
    private val store = LocalRuntimeStore(appContext)
    private val modelClient = LocalModelClient(appContext)
    private val ocrReader = LocalOcrReader(appContext)
    private val capabilityDetector = LocalCapabilityDetector(appContext)
    private val agentNetworkStore = LocalAgentNetworkStore(appContext)
    private val skillRegistry = LocalSkillRegistry(appContext)
    private val memoryStore = LocalMemoryStore(appContext)
    private val artifactStore = LocalArtifactStore(appContext)
    private val adbStore = LocalAdbStore(appContext)
    /**
     * Takes the same adbStore instance that the pairedDeviceCount() checks read, so both see one
     * pairing state; adbStore must be declared first.
     */
    private val adbClient = LocalAdbClient(adbStore)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A linked map keeps skill runs in insertion order; agentExecutor checks only whether it is
     * empty.
     */
    private val skillRuns = linkedMapOf<String, SkillRunSummary>()
    /**
     * MODE_PRIVATE keeps this preferences file readable by this app only.
     */
    private val skillRunPrefs = appContext.getSharedPreferences("local_app_skill_runs", Context.MODE_PRIVATE)

    // Tool callbacks, passed in the registry's parameter order.
    private val toolRegistry = LocalToolRegistry(
        { checkHealth() },
        { getRuntimeLog() },
        { getRecentConversationContext() },
        { query -> searchMemory(query) },
        { query -> deleteMemory(query) },
        { query -> openAttachedFile(query) },
        { text -> startTextOverlay(text) },
        { title, kind, content -> saveMemory(title, kind, content) },
        { listArtifacts() },
        { query -> searchArtifacts(query) },
        { query -> readArtifact(query) },
        { query -> deleteArtifact(query) },
        { title, content -> saveArtifact(title, content) },
        { query -> listSkills(query) },
        { query -> readSkill(query) },
        { title, query -> runSkill(title, query) },
        { title, content, description, trigger, steps, tags ->
            createSkill(title, content, description, trigger, steps, tags)
        },
        { title, content -> updateSkill(title, content) },
        { title -> deleteSkill(title) },
        { TERMUX_REQUIRED_TERMINAL },
        { DalraVexAccessibilityService.takeScreenshot(appContext) },
        { prompt -> ocrReader.readCurrentScreen(prompt) { DalraVexAccessibilityService.takeScreenshot(appContext) } },
        { DalraVexAccessibilityService.screenMap() },
        { builtInAdbStatus() },
        { command -> adbClient.shell(command) },
        { modelClient.isConfigured() },
        { adbStore.pairedDeviceCount() > 0 },
        { adbClient.connectedAddressOrNull() != null },
        { capabilityDetector.hasIntent(Intent.ACTION_VIEW) },
        { capabilityDetector.readImageUriAsDataUrl(it) },
        { url -> openUrl(url) },
        { request -> capabilityDetector.launchIntent(request) },
        { uriText -> ocrReader.readFirstImageFromSource(uriText) },
    )
    /**
     * Property initializers run top to bottom, so toolRegistry already exists when this executor
     * is built.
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

    /**
     * Read through the { running } lambda given to agentExecutor, possibly on another thread, so
     * writes must be visible without locking.
     */
    @Volatile
    private var running = true
    /**
     * Runs after the properties declared above it, so running is already true here.
     */
    init {
        store.appendLog("Android runtime initialized")
    }

    private companion object {
        private const val AUTO_FAST_PATH_SCORE = 12
        private const val AUTO_SKILL_CONTEXT_SCORE = 8
        private const val AUTO_SKILL_PLAN_SCORE = 5
        private const val DIRECTED_SKILL_SCORE = 20
        private const val KEY_SKILL_RUNS = "skill_runs"
        private const val MAX_CONVERSATION_ASSISTANT_CHARS = 6000
        private const val MAX_CONVERSATION_ATTACHMENT_CHARS = 320
        private const val MAX_CONVERSATION_CONTEXT_RUNS = 6
        private const val MAX_CONVERSATION_USER_CHARS = 4000
        private const val MAX_SKILL_RUN_INDEX = 120
        private const val TERMUX_REQUIRED_TERMINAL = "Shell access requires the optional Termux/OpenClaw backend."
        private val TEXT_ARTIFACT_MIME_TYPES = setOf("text/plain", "text/markdown")
        private val AUTO_SKILL_ROUTE_HINT_STOPWORDS = setOf(
            "android", "mobile", "local", "skill", "task",
            "demo", "recorded", "create", "open", "with", "from", "this", "that", "input", "field", "value",
            "title", "body",
        )
    }
}
