package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillStatus
import java.util.Locale

private const val LOCAL_CONVERSATION_HISTORY_RUN_LIMIT = 6

private const val LOCAL_CONVERSATION_HISTORY_CHARS_PER_MESSAGE = 4_000

private const val LOCAL_ATTACHMENT_CONTEXT_CHARS = 320

private const val LOCAL_RESULT_CONTEXT_CHARS = 6_000

private const val LOCAL_REMEMBERED_MEMORY_MAX_ITEMS = 8

private const val LOCAL_REMEMBERED_MEMORY_ITEM_CHARS = 500

class LocalAppRuntimeClient(
    internal val store: LocalRuntimeStore,
    private val skillRegistry: LocalSkillRegistry,
) : RuntimeClient {

    // Most recent runs, presented oldest first.
    private fun localMemoryContext(): String =
        store.visibleRuns()
            .sortedByDescending { it.updatedAtEpochMillis ?: Long.MAX_VALUE }
            .take(LOCAL_REMEMBERED_MEMORY_MAX_ITEMS)
            .reversed()
            .joinToString(separator = "\n\n") { run ->
                val assistantText = run.result ?: run.message
                "task=${run.sessionId}\nuser: ${run.userText.take(LOCAL_REMEMBERED_MEMORY_ITEM_CHARS)}\nassistant: ${assistantText.take(700)}"
            }

    /**
     * History holds only finished or failed runs of the same session, excluding the current run.
     * Runs without a timestamp sort as newest, and only the last six are kept, giving at most
     * twelve messages.
     */
    private fun conversationHistoryFor(sessionId: String, excludeRunId: String): List<LocalModelMessage> {
        val runs = store.visibleRuns()
            .filter { it.sessionId == sessionId && it.runId != excludeRunId }
            .filter { it.state == RuntimeRunState.Done || it.state == RuntimeRunState.Failed }
            .sortedBy { it.updatedAtEpochMillis ?: Long.MAX_VALUE }
            .takeLast(LOCAL_CONVERSATION_HISTORY_RUN_LIMIT)
        // Blank user or assistant texts are dropped, so a run may add only one message.
        return runs.flatMap { run ->
            listOfNotNull(
                toConversationUserMessage(run).takeIf { it.isNotBlank() }?.let { LocalModelMessage("user", it) },
                toConversationAssistantMessage(run).takeIf { it.isNotBlank() }?.let { LocalModelMessage("assistant", it) },
            )
        }
    }

    private fun toConversationUserMessage(run: LocalRuntimeRun): String = buildString {
        append(trimForLocalConversation(run.userText.trim(), LOCAL_CONVERSATION_HISTORY_CHARS_PER_MESSAGE))
        if (run.attachments.isNotEmpty()) {
            append("\n\nAttachments:\n")
            run.attachments.forEach { attachment ->
                append("- ")
                append(trimForLocalConversation(attachment.toDisplayLine(), LOCAL_ATTACHMENT_CONTEXT_CHARS))
                append('\n')
            }
        }
    }.trim()

    private fun toConversationAssistantMessage(run: LocalRuntimeRun): String =
        trimForLocalConversation((run.result ?: run.message).trim(), LOCAL_RESULT_CONTEXT_CHARS)

    /**
     * The title is the first non-blank line, capped at 80 characters.
     */
    private fun taskTitleFor(run: LocalRuntimeRun): String =
        run.userText
            .lineSequence()
            .firstOrNull { it.isNotBlank() }
            ?.trim()
            ?.take(80)
            ?: "App-local task"

    private fun toDisplayResult(output: LocalExecutionOutput): String = buildString {
        append(output.answer.trim())
        output.artifact?.let { artifact ->
            if (!output.answer.contains(artifact.contentMarkdown.trim())) {
                append("\n\n---\nArtifact ready: ")
                append(artifact.title)
            }
        }
    }.trim()

    private fun toAgentSourceText(run: LocalRuntimeRun): String = buildString {
        append("User request:\n")
        // The agent text takes precedence over what the user typed.
        append(run.agentText ?: run.userText)
        if (run.attachments.isNotEmpty()) {
            append("\n\nAttachments visible to the Android app:\n")
            run.attachments.forEach { attachment ->
                append("- ").append(attachment.toDisplayLine()).append('\n')
            }
        }
    }

    // Picks between an explicit fast path, a selected skill, an automatic skill match or the plain agent.
    private fun skillExecutionRouteFor(
        run: LocalRuntimeRun,
        taskTitle: String,
        sourceText: String,
    ): LocalSkillExecutionRoute {
        val routeSearchText = "$taskTitle\n\n$sourceText"
        val explicitSkillId = selectedSkillIdDirective(sourceText)
        val selectedSkill = explicitSkillId
            ?.let { skillRegistry.find(it) }
            ?.takeIf { it.status != SkillStatus.Broken }
        // An explicit fast path request outranks a selected skill: the selected skill is still
        // used, but in fast path mode, and without any skill the best single automatic match is
        // tried.
        val explicitFastPath = isFastPathModeRequest(sourceText)
        if (explicitFastPath) {
            val fastPathRoute = selectedSkill
                ?.let { LocalSkillRouteMatch(it, 20, listOf("Selected from skill page.")) }
                ?: skillRegistry.automaticRoute(routeSearchText, emptyMap(), null, 1).firstOrNull()
            val fastPathScore = fastPathRoute?.score ?: 0
            return LocalSkillExecutionRoute(
                mode = LocalSkillExecutionRouteMode.ExplicitFastPath,
                sourceText = sourceText,
                skillContext = fastPathRoute?.detail?.id
                    ?.let {
                        skillRegistry.activeSkillContextForSkill(
                            skillId = it,
                            score = fastPathScore,
                            fastPathPreferred = true,
                        )
                    }
                    ?: skillRegistry.activeSkillContext(routeSearchText, null),
                matchedSkillId = fastPathRoute?.detail?.id,
                matchedSkillName = fastPathRoute?.detail?.name,
                matchedSkillScore = fastPathScore,
            )
        }
        // A selected skill that is not broken is planned with the same fixed score of 20 used on
        // the fast path.
        if (selectedSkill != null) {
            return LocalSkillExecutionRoute(
                mode = LocalSkillExecutionRouteMode.SkillPlan,
                sourceText = sourceText,
                skillContext = skillRegistry.activeSkillContextForSkill(
                    skillId = selectedSkill.id,
                    score = 20,
                    fastPathPreferred = false,
                ),
                matchedSkillId = selectedSkill.id,
                matchedSkillName = selectedSkill.name,
                matchedSkillScore = 20,
            )
        }
        // Requests for an artifact file handoff skip automatic skill matching entirely, though an
        // explicit fast path or a selected skill still takes precedence.
        if (sourceText.requestsArtifactFileHandoff()) {
            return LocalSkillExecutionRoute(
                mode = LocalSkillExecutionRouteMode.PlainAgent,
                sourceText = sourceText,
                skillContext = "",
            )
        }
        // Candidates scoring under 8 are kept only on a strong automatic match, and survivors must
        // also pass the app-binding check below.
        val candidateRoutes = skillRegistry.automaticRoute(routeSearchText, emptyMap(), null, 3)
            .filterNot { it.score < 8 && !it.isStrongAutomaticSkillMatch(routeSearchText) }
            .filter { it.isCompatibleAutomaticSkillRoute(routeSearchText) }
        // Exactly one surviving candidate is required; with none, or with two or three competing
        // ones, the run falls back to the plain agent with no skill context.
        val bestRoute = candidateRoutes.singleOrNull()
            ?: return LocalSkillExecutionRoute(
                mode = LocalSkillExecutionRouteMode.PlainAgent,
                sourceText = sourceText,
                skillContext = "",
            )
        val firstFastPath = bestRoute.detail.fastPaths.firstOrNull { it.canRun }
        val strongFastPathMatch = bestRoute.isStrongAutomaticFastPathMatch(routeSearchText)
        // Automatic fast path replay is only considered with a runnable fast path and a route
        // score of at least 12, unless the fast path match is strong.
        val tryFastPath = shouldTryAutomaticFastPath(
            hasRunnableFastPath = firstFastPath != null,
            routeScore = bestRoute.score,
            minRouteScore = 12,
            strongFastPathMatch = strongFastPathMatch,
            sourceText = sourceText,
        )
        return if (tryFastPath) {
            LocalSkillExecutionRoute(
                mode = LocalSkillExecutionRouteMode.FastPathFirst,
                sourceText = toAutoFastPathSource(run, bestRoute.detail, sourceText),
                skillContext = skillRegistry.activeSkillContextForSkill(
                    skillId = bestRoute.detail.id,
                    score = bestRoute.score,
                    fastPathPreferred = true,
                ),
                matchedSkillId = bestRoute.detail.id,
                matchedSkillName = bestRoute.detail.name,
                matchedSkillScore = bestRoute.score,
            )
        } else {
            LocalSkillExecutionRoute(
                mode = LocalSkillExecutionRouteMode.SkillPlan,
                sourceText = sourceText,
                skillContext = skillRegistry.activeSkillContextForSkill(
                    skillId = bestRoute.detail.id,
                    score = bestRoute.score,
                    fastPathPreferred = false,
                ),
                matchedSkillId = bestRoute.detail.id,
                matchedSkillName = bestRoute.detail.name,
                matchedSkillScore = bestRoute.score,
            )
        }
    }

    // An app-bound skill is only routed automatically when the query names the skill, scores high, or mentions one of its app hints.
    private fun LocalSkillRouteMatch.isCompatibleAutomaticSkillRoute(query: String): Boolean {
        val routePackages = detail.appPackages
            .ifEmpty { listOfNotNull(detail.appPackage) }
            .filter { it.isNotBlank() }
        // Skills not bound to any app package are always compatible.
        if (routePackages.isEmpty()) return true

        val normalizedQuery = query.lowercase(Locale.US)
        if (detail.name.isNotBlank() && normalizedQuery.contains(detail.name.lowercase(Locale.US))) return true
        // A score of 12 or more, or the skill name appearing in the query, passes without checking
        // hints.
        if (score >= 12) return true

        val appHints = routeAppHints(detail, routePackages)
        // Without usable hints, a score from 7 to 11 is enough.
        if (appHints.isEmpty()) return score >= 7
        // Hints are matched as substrings, so "note" also matches inside "notebook".
        return appHints.any { hint -> normalizedQuery.contains(hint) }
    }

    /**
     * Example: package "com.example.notes" yields "example", "notes" and "note"; "com" is too
     * short to count.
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
        // Tokens under four characters and common filler words never become hints.
        if (normalized.length < 4 || normalized in AUTO_SKILL_ROUTE_HINT_STOPWORDS) return
        add(normalized)
        // A trailing "s" is also dropped for tokens longer than four characters, so "photos" adds
        // "photo", while "apps" stays as is.
        if (normalized.endsWith("s") && normalized.length > 4) add(normalized.dropLast(1))
    }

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
        // The goal is the first non-blank line of the user text, or of the prompt when the user
        // text is blank.
        appendLine("User goal: ${run.userText.ifBlank { run.prompt }.lineSequence().firstOrNull { it.isNotBlank() } ?: run.userText.ifBlank { run.prompt }}")
        appendLine()
        // The original source text follows the fast path instructions unchanged.
        append(sourceText)
    }

    private companion object {
        private val AUTO_SKILL_ROUTE_HINT_STOPWORDS = setOf(
            "about",
            "after",
            "again",
            "android",
            "application",
            "before",
            "button",
            "could",
            "forward",
            "please",
            "result",
            "screen",
            "before",
            "click",
            "these",
            "those",
            "using",
            "where",
            "which",
            "would",
        )
    }
}
