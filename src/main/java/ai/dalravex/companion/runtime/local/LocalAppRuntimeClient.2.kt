package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import ai.dalravex.companion.runtime.RuntimeClient
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

/**
 * RuntimeClient backed by on-device stores. The tool registry gets lambdas, so each tool call
 * reads the current settings and screen state rather than values captured at construction.
 */
class LocalAppRuntimeClient(
    context: Context
) : RuntimeClient {
    private val appContext = context.applicationContext
    private val store = LocalRuntimeStore(appContext)
    /**
     * The memory store is given a reader rather than a loaded config, so it picks up settings
     * changes on each use.
     */
    private val memoryStore = LocalMemoryStore(appContext) { store.load() }
    private val artifactStore = LocalArtifactStore(appContext)
    private val adbStore = LocalAdbStore(appContext)

    private val toolRegistry = LocalToolRegistry(
        memoryContext = ::localMemoryContext,
        promptMemoryContext = { query -> memoryStore.promptContext(query) },
        currentScreen = { input ->
            val screenQuery = input.toScreenQueryInput()
            if (screenQuery != null && screenQuery.hasFilter) {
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
                // A blank title falls back to the source, or to an empty string when there is no
                // source.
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
        launchAndroidIntent = { request -> launchAndroidIntent(request) }
    )

    private fun builtInAdbStatus(): String {
        val config = adbStore.load()
        return buildString {
            append("Built-in ADB: ")
            append(if (config.enabled) "enabled" else "disabled")
            append("\nEndpoint: ${config.endpoint}")
            // Zero means the endpoint has never been verified, so that line is omitted.
            if (config.lastVerifiedAt > 0L) {
                append("\nLast verified: ${config.lastVerifiedAt}")
            }
            if (config.lastStatus.isNotBlank()) {
                // Caps the stored status at 800 characters to keep the report short.
                append("\nLast status: ${config.lastStatus.take(800)}")
            }
            append("\nMode: Termux-assisted Wireless debugging bootstrap, then classic ADB TCP client.")
        }
    }

    private fun launchInstalledApp(target: String): String {
        val trimmed = target.trim()
        if (trimmed.isBlank()) {
            return "App package or component is empty."
        }
        val launchTarget = resolveLaunchTarget(trimmed)
        // A slash marks an explicit component such as `package/.Activity`; unflattenFromString
        // returns null when it cannot parse one.
        val intent = if (launchTarget.packageOrComponent.contains('/')) {
            val component = ComponentName.unflattenFromString(launchTarget.packageOrComponent)
                ?: return "Invalid component `$trimmed`. Use `package/.Activity` or a package name."
            Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                this.component = component
            }
        } else {
            // When the package has no launch intent, a generic MAIN/LAUNCHER intent limited to
            // that package lets the system try to resolve it.
            appContext.packageManager.getLaunchIntentForPackage(launchTarget.packageOrComponent)
                ?: Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    setPackage(launchTarget.packageOrComponent)
                }
        }.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // Launch failures are returned as message text instead of being thrown to the tool caller.
        return runCatching {
            appContext.startActivity(intent)
            // A differing value means quotes were stripped or a name was resolved, so the label is
            // reported too.
            if (launchTarget.packageOrComponent == trimmed) {
                "Launch requested for `$trimmed`."
            } else {
                "Launch requested for `${launchTarget.label}` (`${launchTarget.packageOrComponent}`)."
            }
        }.getOrElse { err ->
            "Unable to launch `$trimmed` (resolved as `${launchTarget.packageOrComponent}`): ${err.message ?: err.javaClass.simpleName}"
        }
    }

    private fun resolveLaunchTarget(target: String): AppLaunchTarget {
        // Strips backticks and quotes that may wrap the app name in tool input.
        val cleaned = target.trim().trim('`', '"', '\'')
        if (cleaned.contains('/')) return AppLaunchTarget(cleaned, cleaned)
        knownAppPackage(cleaned)?.let { return AppLaunchTarget(it, cleaned) }
        if (appContext.packageManager.getLaunchIntentForPackage(cleaned) != null) {
            return AppLaunchTarget(cleaned, cleaned)
        }
        val normalizedName = normalizedAppName(cleaned)
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // If the query fails, the list is empty and the cleaned input is used unchanged.
        val resolvedApps = runCatching {
            appContext.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }.getOrDefault(emptyList())
        // Exact label or package match first, then a partial label match for names of 3+ characters.
        val match = resolvedApps.firstOrNull { resolve ->
            normalizedAppName(resolve.loadLabel(appContext.packageManager).toString()) == normalizedName ||
                normalizedAppName(resolve.activityInfo.packageName) == normalizedName
        } ?: resolvedApps.firstOrNull { resolve ->
            val label = normalizedAppName(resolve.loadLabel(appContext.packageManager).toString())
            // The 3-character minimum stops very short names from partially matching many labels.
            normalizedName.length >= 3 && (label.contains(normalizedName) || normalizedName.contains(label))
        }
        return if (match != null) {
            AppLaunchTarget(
                packageOrComponent = match.activityInfo.packageName,
                label = match.loadLabel(appContext.packageManager).toString().ifBlank { cleaned }
            )
        } else {
            // With no match, the raw name is returned, so the launch attempt reports the failure.
            AppLaunchTarget(cleaned, cleaned)
        }
    }

}
