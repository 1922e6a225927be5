/*
 * Keeps the app's own library of agent skills: fixed built-ins from LocalSkills plus markdown
 * skills saved under the app's files directory. Every read lists the skill directories and parses
 * each SKILL.md again, through parseSkillMarkdown and toPreviewFastPaths, into a SkillDetail. The
 * same parsed details feed ranking against a request, sharing, and prompt context that
 * trimForSkillContext or trimForFastPathSkillContext cuts to a character budget. Install, replace,
 * review and delete change files while holding one lock. The read paths take no lock. Imported and
 * demo skills are always written as drafts, and only reviewStoredSkill can approve one.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RuntimeCommandResult
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillExecutionRoute
import ai.dalravex.companion.runtime.SkillExecutionRouteMode
import ai.dalravex.companion.runtime.SkillFastPath
import ai.dalravex.companion.runtime.SkillFastPathSource
import ai.dalravex.companion.runtime.SkillImportRecord
import ai.dalravex.companion.runtime.SkillInputSpec
import ai.dalravex.companion.runtime.SkillInputType
import ai.dalravex.companion.runtime.SkillKnowledgeSection
import ai.dalravex.companion.runtime.SkillOverview
import ai.dalravex.companion.runtime.SkillRisk
import ai.dalravex.companion.runtime.SkillScope
import ai.dalravex.companion.runtime.SkillSharePackageInfo
import ai.dalravex.companion.runtime.SkillSource
import ai.dalravex.companion.runtime.SkillStatus
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The app-local skill library. Built-in skills come from LocalSkills; every other skill is a
 * SKILL.md file under workspace/skills/<id>/, parsed again on each read, so a replaced file takes
 * effect at once. A demo skill keeps its replay evidence beside the markdown, so a later demo can
 * be merged into it.
 */
class LocalSkillRegistry(context: Context) {
    /**
     * Keeps the application context rather than the passed one, so the registry does not hold on
     * to a shorter-lived context such as an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * Each stored skill is a subdirectory named by its slug id, holding SKILL.md and, for demos, a
     * replay evidence file. write creates the directory on first use with mkdirs.
     */
    private val skillsDir = File(appContext.filesDir, "workspace/skills")
    /**
     * Only install, replaceStoredSkill, reviewStoredSkill and deleteStoredSkill synchronize on
     * this. listDetails, find, route and the export methods read the files without it.
     */
    private val lock = Any()

    /**
     * Built-ins come first, so the agent core is the first entry; stored skills follow in id
     * order.
     */
    fun listDetails(): List<SkillDetail> = LocalSkills.builtIns() + storedDetails()

    /**
     * Built-ins are checked first, so a built-in id shadows a stored directory of the same name.
     * install never picks a built-in id for a new directory.
     */
    fun find(id: String): SkillDetail? =
        LocalSkills.builtIns().firstOrNull { it.id == id } ?: storedDetail(id)

    /**
     * Ranks every skill that is not Broken, drafts included, best score first.
     */
    fun route(
        text: String,
        inputs: Map<String, String>,
        appPackage: String?,
        limit: Int,
    ): List<LocalSkillRouteMatch> =
        rank(listDetails().filter { it.status != SkillStatus.Broken }, text, inputs, appPackage, limit)

    /**
     * Like route, but only over the statuses cleared for automatic routing, so a draft is never
     * picked without the user choosing it.
     */
    fun automaticRoute(
        text: String,
        inputs: Map<String, String>,
        appPackage: String?,
        limit: Int,
    ): List<LocalSkillRouteMatch> =
        rank(listDetails().filter { it.status.isEligibleForAutomaticRouting() }, text, inputs, appPackage, limit)

    /**
     * Context of the best route match, or "" when nothing matched. It uses route, not
     * automaticRoute, because callers fall back to it when automatic routing found no skill.
     */
    fun activeSkillContext(text: String, appPackage: String?): String {
        // Uses limit 1 and no inputs, so only the request text and the app package feed the score.
        val match = route(text, emptyMap(), appPackage, 1).firstOrNull() ?: return ""
        // Stored fast paths from toPreviewFastPaths are always created with canRun = true. For a
        // stored skill this flag is therefore true whenever its markdown holds at least one
        // runnable plan.
        return activeSkillContextForSkill(
            skillId = match.detail.id,
            score = match.score,
            fastPathPreferred = match.detail.fastPaths.any { it.canRun },
        )
    }

    /**
     * The skill's markdown trimmed for the prompt under a one-line header. With fastPathPreferred
     * the fast path sections are kept whole, since replay reads its JSON plan from this text.
     */
    fun activeSkillContextForSkill(skillId: String, score: Int, fastPathPreferred: Boolean): String {
        // An unknown id gives "", the same result activeSkillContext returns when nothing matches.
        val detail = find(skillId) ?: return ""
        // Reads the file a second time, separately from the read inside find, so both reads see
        // whatever is on disk at that moment.
        val markdown = skillContext(skillId)
        val body = if (fastPathPreferred) markdown.trimForFastPathSkillContext() else markdown.trimForSkillContext()
        // For example: "Skill `Daily Notes` (id: daily-notes, status: draft, match score: 7)",
        // then a blank line, then the trimmed body.
        return "Skill `${detail.name}` (id: ${detail.id}, status: ${detail.status.name.lowercase()}, match score: $score)\n\n$body"
    }

    /**
     * The stored SKILL.md, or a read-only rendering for a built-in; "" for an unknown id.
     */
    fun skillContext(id: String): String = markdownFor(id).orEmpty()

    /**
     * Null only for an id this registry does not know, so callers can fall back to the runtime.
     */
    fun exportMarkdown(id: String): String? = markdownFor(id)

    /**
     * A "dalravex.skill.share" package with the metadata under "source" and the full SKILL.md
     * under content.skillMarkdown, the keys the import side reads.
     */
    fun sharePackage(id: String): String? {
        // Built-ins can be shared too. For them, skillMarkdown is the read-only rendering from
        // toSkillMarkdown. The status, risk and scope values are lowercased enum names, the same
        // spellings the frontmatter parsers below accept for those enums.
        val detail = find(id) ?: return null
        return JSONObject()
            .put("type", "dalravex.skill.share")
            .put("version", 2)
            .put("packageId", "app_local_${detail.id}")
            .put(
                "source",
                JSONObject()
                    .put("skillId", detail.id)
                    .put("name", detail.name)
                    .put("description", detail.description)
                    .put("source", detail.source.name.lowercase())
                    .put("scope", detail.scope.name.lowercase())
                    .put("status", detail.status.name.lowercase())
                    .put("risk", detail.risk.name.lowercase())
                    .put("appPackage", detail.appPackage.orEmpty()),
            )
            .put(
                "content",
                JSONObject()
                    .put("primaryUse", detail.primaryUse)
                    .put("overview", JSONObject().put("primaryUse", detail.overview.primaryUse))
                    .put("capabilities", JSONArray(detail.capabilities))
                    .put("skillMarkdown", skillContext(detail.id)),
            )
            .toString()
    }

    /**
     * Installs a shared skill as a draft. A package without SKILL.md text gets one generated from
     * its metadata, and missing guidance sections get review defaults.
     */
    fun importSkill(record: SkillImportRecord): LocalSkillInstallResult {
        // A malformed packageJson or a missing content object throws or gives null here, which
        // ends as "". The markdown is then generated from packageInfo instead. Both the camelCase
        // key and the snake_case key are accepted.
        val sharedMarkdown = runCatching {
            JSONObject(record.packageJson).optJSONObject("content")
                ?.let { it.optString("skillMarkdown").ifBlank { it.optString("skill_markdown") } }
        }.getOrNull().orEmpty()
        // Review defaults are added before the status is forced. withSkillStatus only edits the
        // frontmatter, so the appended sections survive. Shared markdown without frontmatter gets
        // a new block that holds only the status line.
        val markdown = sharedMarkdown.ifBlank { record.packageInfo.toGeneratedSkillMarkdown() }
            .withImportedSkillReviewDefaults()
            .withSkillStatus(SkillStatus.Draft)
        // Imports never carry replay evidence, so no evidence file is written for them.
        return install(markdown, replayEvidence = null, message = "Skill imported as a local draft.")
    }

    /**
     * A recorded demo is always stored as a draft, whatever status its markdown claims.
     */
    fun installDemoSkill(markdown: String, replayEvidence: DemoReplayEvidence): LocalSkillInstallResult =
        install(markdown.withSkillStatus(SkillStatus.Draft), replayEvidence, "Demo skill saved as a draft.")

    /**
     * Only stored skills can be replaced. Without new evidence the stored evidence is kept.
     */
    fun replaceStoredSkill(
        skillId: String,
        markdown: String,
        replayEvidence: DemoReplayEvidence? = null,
    ): LocalSkillInstallResult = synchronized(lock) {
        // storedFile gives null for any id that is not already a slug, so a path-like id is
        // refused here. The new markdown is written as given: its status is not forced back to
        // draft.
        if (storedFile(skillId)?.isFile != true) {
            return LocalSkillInstallResult(skillId, RuntimeCommandResult(false, "Only stored local skills can be replaced."))
        }
        // Any exception from write, such as a failed file write, becomes a failed result carrying
        // the exception message.
        runCatching {
            // write overwrites SKILL.md. It writes the evidence file only when evidence is passed,
            // so an existing evidence file stays in place otherwise.
            write(skillId, markdown, replayEvidence)
            LocalSkillInstallResult(skillId, RuntimeCommandResult(true, "Skill updated."))
        }.getOrElse { error ->
            LocalSkillInstallResult(skillId, RuntimeCommandResult(false, error.message ?: "Unable to update skill."))
        }
    }

    /**
     * Marks a stored skill approved, which clears it for automatic routing. A draft that still
     * lacks a field draftMissingFields asks for is left unchanged.
     */
    fun reviewStoredSkill(skillId: String): RuntimeCommandResult = synchronized(lock) {
        // Directories that exist but hold no SKILL.md file count as not stored.
        val file = storedFile(skillId)?.takeIf { it.isFile }
            ?: return RuntimeCommandResult(false, "Only stored local skills can be reviewed.")
        runCatching {
            val markdown = file.readText()
            // The missing-field check runs whatever the skill's current status is, not only for
            // drafts.
            val missing = draftMissingFields(markdown.parseSkillMarkdown())
            if (missing.isNotEmpty()) {
                // The message lists the fields in draftMissingFields order, e.g. "Add execution
                // guidance, repair guidance before approving this skill."
                RuntimeCommandResult(false, "Add ${missing.joinToString(", ")} before approving this skill.")
            } else {
                // Only the status line of the frontmatter changes. The rest of the file is written
                // back byte for byte.
                file.writeText(markdown.withSkillStatus(SkillStatus.Approved))
                RuntimeCommandResult(true, "Skill reviewed and approved.")
            }
        }.getOrElse { error -> RuntimeCommandResult(false, error.message ?: "Unable to review skill.") }
    }

    /**
     * Removes a stored skill with its replay evidence. Built-ins cannot be deleted.
     */
    fun deleteStoredSkill(skillId: String): RuntimeCommandResult = synchronized(lock) {
        // The directory must contain a SKILL.md file. A directory without one is reported as not
        // stored and is left on disk.
        val dir = storedDir(skillId)?.takeIf { File(it, SKILL_FILE).isFile }
            ?: return RuntimeCommandResult(false, "Only stored local skills can be deleted.")
        // deleteRecursively keeps going past a file it cannot remove and then returns false. A
        // failure can therefore leave part of the directory behind.
        if (dir.deleteRecursively()) {
            RuntimeCommandResult(true, "Skill deleted.")
        } else {
            RuntimeCommandResult(false, "Unable to delete skill.")
        }
    }

    /**
     * Null when the skill has no stored evidence or the file no longer parses.
     */
    fun replayEvidence(skillId: String): DemoReplayEvidence? {
        // storedDir rejects non-slug ids, and a skill without an evidence file gives null here.
        val file = storedDir(skillId)?.let { File(it, EVIDENCE_FILE) }?.takeIf { it.isFile } ?: return null
        // A read or JSON error is swallowed and gives null, the same as having no evidence at all.
        return runCatching { DemoReplayEvidence.fromJson(JSONObject(file.readText())) }.getOrNull()
    }

    /**
     * Built-ins are rendered with readOnly = true. A stored file is returned as raw text. A failed
     * read gives null, just like an unknown id, so exportMarkdown cannot tell the two apart.
     */
    private fun markdownFor(id: String): String? =
        LocalSkills.builtIns().firstOrNull { it.id == id }?.toSkillMarkdown(readOnly = true)
            ?: storedFile(id)?.takeIf { it.isFile }?.let { file -> runCatching { file.readText() }.getOrNull() }

    /**
     * LocalSkills.score plus 4 for a skill bound to appPackage, capped at 20. A skill left at the
     * bare score of 1 matched nothing and is dropped. The sort is stable, so ties keep list order.
     */
    private fun rank(
        skills: List<SkillDetail>,
        text: String,
        inputs: Map<String, String>,
        appPackage: String?,
        limit: Int,
    ): List<LocalSkillRouteMatch> {
        // The tokens are built once per call from the text plus every input value, lowercased,
        // split on anything that is not a letter, digit or underscore, and filtered by
        // isRouteTokenSignificant. They only feed the reasons, never the score. For example, "Add
        // a grocery note" gives [grocery, note], because "add" is a stop word and "a" is too
        // short.
        val queryTokens = "$text ${inputs.values.joinToString(" ")}"
            .lowercase()
            .split(Regex("[^\\p{L}\\p{N}_]+"))
            .filter { it.isRouteTokenSignificant() }
            .distinct()
        return skills.mapNotNull { detail ->
            val packages = detail.appPackages.ifEmpty { listOfNotNull(detail.appPackage) }
            // A null or blank current package never binds, even for a skill that has no package at
            // all.
            val boundToApp = !appPackage.isNullOrBlank() && appPackage in packages
            // The bonus is added before the cap. A base of 3 on the bound app gives 7, and a base
            // of 18 gives 22, which is cut to 20.
            val score = (LocalSkills.score(detail, text, inputs) + if (boundToApp) 4 else 0).coerceAtMost(20)
            // A bound skill survives even at a base score of 1, because 1 + 4 = 5. Binding to the
            // current app alone can therefore produce a match.
            if (score <= 1) return@mapNotNull null
            val skillText = "${detail.name} ${detail.primaryUse} ${detail.description} ${detail.tags.joinToString(" ")}".lowercase()
            // This is a substring test, so the token "note" also matches "notes" in the skill
            // text. Only the first six matched tokens appear in the reason.
            val matched = queryTokens.filter { skillText.contains(it) }
            LocalSkillRouteMatch(
                detail = detail,
                score = score,
                reasons = listOfNotNull(
                    "Matched ${matched.take(6).joinToString(", ")}.".takeIf { matched.isNotEmpty() },
                    "Bound to the current app $appPackage.".takeIf { boundToApp },
                    "Has a runnable fast path.".takeIf { detail.fastPaths.any { it.canRun } },
                ),
            )
        }
            .sortedByDescending { it.score }
            .take(limit.coerceAtLeast(0))
    }

    /**
     * Picks a fresh directory for a new skill. It never overwrites: replacing an existing skill is
     * done by replaceStoredSkill.
     */
    private fun install(
        markdown: String,
        replayEvidence: DemoReplayEvidence?,
        message: String,
    ): LocalSkillInstallResult = synchronized(lock) {
        runCatching {
            // The name comes from frontmatter or the first heading. A name made only of non-ASCII
            // characters slugifies to blank and becomes "local-skill".
            val base = markdown.parseSkillMarkdown().name.slugify().ifBlank { "local-skill" }
            val builtInIds = LocalSkills.builtIns().map { it.id }.toSet()
            // Tries base, then base-2, base-3, and so on. A second demo named "Daily Notes" lands
            // in daily-notes-2. exists() counts any file as taken, not only directories.
            val id = generateSequence(1) { it + 1 }
                .map { if (it == 1) base else "$base-$it" }
                .first { it !in builtInIds && !File(skillsDir, it).exists() }
            // Failures throw from inside runCatching and return a result with an empty id.
            write(id, markdown, replayEvidence)
            LocalSkillInstallResult(id, RuntimeCommandResult(true, message))
        }.getOrElse { error ->
            LocalSkillInstallResult("", RuntimeCommandResult(false, error.message ?: "Unable to save skill."))
        }
    }

    /**
     * Writes SKILL.md first and the evidence second. If the evidence write throws, the new
     * markdown is already on disk. The result of mkdirs is ignored, so a missing directory shows
     * up as an exception from writeText.
     */
    private fun write(id: String, markdown: String, replayEvidence: DemoReplayEvidence?) {
        val dir = File(skillsDir, id).apply { mkdirs() }
        File(dir, SKILL_FILE).writeText(markdown)
        replayEvidence?.let { File(dir, EVIDENCE_FILE).writeText(it.toJson().toString()) }
    }

    /**
     * Ids are slugs, so anything else (a blank id, a path) is no stored skill.
     */
    private fun storedDir(id: String): File? =
        id.takeIf { it.isNotBlank() && it == it.slugify() }?.let { File(skillsDir, it) }

    /**
     * Gives only a path. Callers check isFile themselves.
     */
    private fun storedFile(id: String): File? = storedDir(id)?.let { File(it, SKILL_FILE) }

    /**
     * listFiles returns null when the skills directory does not exist yet, which gives an empty
     * list. Sorting by directory name fixes the order, and directories whose SKILL.md is missing
     * or unreadable drop out through storedDetail.
     */
    private fun storedDetails(): List<SkillDetail> =
        skillsDir.listFiles()
            ?.filter { it.isDirectory }
            ?.sortedBy { it.name }
            ?.mapNotNull { storedDetail(it.name) }
            .orEmpty()

    /**
     * Builds the detail from the file on every call, so an edit on disk shows up on the next list,
     * find or route.
     */
    private fun storedDetail(id: String): SkillDetail? {
        val file = storedFile(id)?.takeIf { it.isFile } ?: return null
        val markdown = runCatching { file.readText() }.getOrNull() ?: return null
        val parsed = markdown.parseSkillMarkdown()
        // The parsed "suggested fast path" bullets serve only as fallback summary lines for plans
        // that have no summary of their own.
        val fastPaths = markdown.toPreviewFastPaths(parsed.risk, parsed.suggestedFastPath)
        // Empty sections are dropped, so knowledgeCount counts non-empty sections, not items.
        val knowledge = listOf(
            SkillKnowledgeSection(id = "reusable-knowledge", title = "Reusable Knowledge", items = parsed.knowledge),
            SkillKnowledgeSection(id = "demo-steps", title = "Demo Steps", items = parsed.demoTrace),
            SkillKnowledgeSection(id = "execution-guidance", title = "Execution Guidance", items = parsed.executionGuidance),
            SkillKnowledgeSection(id = "repair-guidance", title = "Repair Guidance", items = parsed.repairGuidance),
        ).filter { it.items.isNotEmpty() }
        // A SKILL.md whose status is missing or unrecognized parses as Trusted, which
        // automaticRoute accepts.
        return SkillDetail(
            id = id,
            name = parsed.name.ifBlank { id },
            description = parsed.description,
            status = parsed.status,
            risk = parsed.risk,
            source = parseFrontmatter(markdown)["source"].toSkillSource(),
            scope = parsed.scope,
            tags = parsed.tags,
            primaryUse = parsed.primaryUse,
            appPackage = parsed.appPackage,
            appPackages = parsed.appPackages,
            fastPathCount = fastPaths.size,
            knowledgeCount = knowledge.size,
            version = parsed.version.ifBlank { "draft" },
            overview = parsed.overview,
            knowledge = knowledge,
            executionRoutes = fastPaths.map { path ->
                SkillExecutionRoute(
                    id = path.id,
                    title = path.title,
                    description = path.description,
                    mode = SkillExecutionRouteMode.FastPath,
                    source = path.source,
                    status = path.status,
                    risk = path.risk,
                    canRun = path.canRun,
                    inputSummary = path.inputSummary,
                )
            },
            fastPaths = fastPaths,
            // A runnable plan can take the optional title and body replay inputs when the
            // markdown declares none.
            inputs = parsed.inputs.ifEmpty { if (hasRunnableLocalFastPathPlan(markdown)) replayInputSpecs() else emptyList() },
            outputs = parsed.outputs,
            capabilities = parsed.capabilities,
            privacyUsage = parsed.privacyUsage,
            updatedAt = file.lastModified(),
        ).withPrimaryRoute()
    }

    /**
     * The fixed file names inside each skill directory. Renaming them hides every skill already
     * stored.
     */
    private companion object {
        const val SKILL_FILE = "SKILL.md"
        const val EVIDENCE_FILE = "replay-evidence.json"
    }
}

/**
 * Each missing field adds one label, always in this order. Parsed knowledge falls back to plain
 * body lines of eight or more characters. As a result, the "reusable steps or guidance" label only
 * appears for a body with no such line. Execution guidance is also satisfied by an agent-use
 * section, through its fallback in parseSkillMarkdown.
 */
internal fun draftMissingFields(parsed: ParsedSkillMarkdown): List<String> = listOfNotNull(
    "name".takeIf { parsed.name.isBlank() },
    "description".takeIf { parsed.description.isBlank() },
    "primary use".takeIf { parsed.primaryUse.isBlank() },
    "reusable steps or guidance".takeIf { parsed.demoTrace.isEmpty() && parsed.knowledge.isEmpty() },
    "execution guidance".takeIf { parsed.executionGuidance.isEmpty() },
    "repair guidance".takeIf { parsed.repairGuidance.isEmpty() },
)

internal fun String.parseSkillMarkdown(): ParsedSkillMarkdown {
    val fm = parseFrontmatter(this)
    val body = stripFrontmatter(this)
    // Without a frontmatter description, the first plain paragraph of the body is used, skipping
    // headings, lists, tables and code fences.
    val description = fm["description"].orEmpty().ifBlank { firstParagraph(body) }
    // Checks the camelCase key, then the snake_case key, then the text under a line mentioning
    // "primary use", and finally the description.
    val primaryUse = fm["primaryUse"].orEmpty()
        .ifBlank { fm["primary_use"].orEmpty() }
        .ifBlank { sectionText(body, "primary use") }
        .ifBlank { description }
    // Collects every bullet in the body, from any section.
    val bullets = bulletLines(body)
    // sectionBullets starts at the first line that contains any of the phrases, heading or not. It
    // stops at the next line starting with "#".
    val demoTrace = sectionBullets(body, "app-local demo trace", "demo trace", "demo steps", "recorded walkthrough")
    val howAgentUses = sectionBullets(
        body,
        "how agent uses this skill",
        "how the agent uses this skill",
        "agent use",
        "agent usage",
        "agent guidance",
    )
    // With no execution guidance section, the agent-use bullets stand in for it.
    val executionGuidance = sectionBullets(body, "execution guidance")
        .ifEmpty { howAgentUses }
    val repairGuidance = sectionBullets(body, "repair guidance")
    val fastPathPreview = sectionBullets(body, "suggested fast path", "fast path preview", "candidate fast path")
    // Named knowledge sections plus all body bullets, minus bullets that already belong to the
    // trace, guidance or fast path sections. When nothing is left, plain body lines are used, and
    // the result is capped at 32 entries.
    val knowledge = (
        sectionBullets(
            body,
            "reusable knowledge",
            "useful knowledge",
            "knowledge shortcuts",
            "local guidance",
            "app-local guidance",
        ) + bullets
        )
        .filter { it !in demoTrace && it !in howAgentUses && it !in executionGuidance && it !in repairGuidance && it !in fastPathPreview }
        .ifEmpty { body.bodyLines() }
        .take(32)
    // Accepts either key and either form: a bracketed list or a dash list.
    val appPackages = splitList(fm["appPackages"].orEmpty().ifBlank { fm["app_packages"].orEmpty() })
    // Explicit keys win, then the first listed package, then the first dotted identifier with
    // three or more parts found anywhere in the body, such as "com.example.notes".
    val appPackage = fm["appPackage"] ?: fm["app_package"] ?: appPackages.firstOrNull() ?: firstAndroidPackageName(body)
    // The single package joins the list once, so appPackages always includes appPackage when one
    // was found.
    val packages = (appPackages + appPackage).filterNotNull().distinct()
    // Falls back to the first "# " heading. A "## " line does not match.
    val name = fm["name"].orEmpty().ifBlank { heading(body).orEmpty() }
    return ParsedSkillMarkdown(
        name = name,
        description = description,
        version = fm["version"].orEmpty(),
        primaryUse = primaryUse,
        tags = splitList(fm["tags"].orEmpty()),
        status = toSkillStatus(fm["status"], SkillStatus.Trusted),
        risk = fm["risk"].toSkillRisk(SkillRisk.Medium),
        scope = fm["scope"].toSkillScope(SkillScope.Tool),
        appPackage = appPackage,
        appPackages = packages,
        whenToUse = sectionBullets(body, "when to use", "use this skill", "read this skill")
            .ifEmpty { bullets.take(4) },
        whenNotToUse = sectionBullets(body, "when not to use", "do not use"),
        knowledge = knowledge,
        demoTrace = demoTrace,
        executionGuidance = executionGuidance,
        repairGuidance = repairGuidance,
        suggestedFastPath = fastPathPreview,
        capabilities = splitList(fm["capabilities"].orEmpty()),
        privacyUsage = splitList(fm["privacyUsage"].orEmpty().ifBlank { fm["privacy_usage"].orEmpty() }),
        inputs = splitList(fm["inputs"].orEmpty()).map { input ->
            SkillInputSpec(
                id = input.slugify(),
                label = input,
                type = SkillInputType.MultilineText,
                required = true,
            )
        },
        outputs = splitList(fm["outputs"].orEmpty()),
        overview = SkillOverview(
            primaryUse = primaryUse,
            agentValue = "Helps the local agent handle similar tasks with reusable knowledge, repair guidance, and optional fast paths.",
            whenToUse = sectionBullets(body, "when to use", "use this skill", "read this skill").take(6),
            whenNotToUse = sectionBullets(body, "when not to use", "do not use").take(6),
        ),
    )
}

/**
 * Renders a detail as markdown in the same layout parseSkillMarkdown reads back, with read_only
 * marking built-in copies. Apart from the optional Knowledge Shortcuts, the guidance sections are
 * fixed text.
 */
internal fun SkillDetail.toSkillMarkdown(readOnly: Boolean): String {
    return buildString {
        appendLine("---")
        // quoteYaml uses JSON string quoting, which gives a double-quoted value. parseFrontmatter
        // strips the outer quotes again.
        appendLine("name: ${quoteYaml(name)}")
        appendLine("description: ${quoteYaml(description)}")
        appendLine("status: ${status.name.lowercase()}")
        appendLine("risk: ${risk.name.lowercase()}")
        appendLine("scope: ${scope.name.lowercase()}")
        if (tags.isNotEmpty()) appendLine("tags: ${tags.joinToString(", ")}")
        if (capabilities.isNotEmpty()) appendLine("capabilities: ${capabilities.joinToString(", ")}")
        appPackage?.takeIf { it.isNotBlank() }?.let { appendLine("appPackage: $it") }
        if (appPackages.isNotEmpty()) {
            // Written with brackets, which splitList strips when parsing.
            appendLine("appPackages: ${appPackages.joinToString(prefix = "[", postfix = "]")}")
        }
        appendLine("dalravex_app_local: true")
        // Uses append with an explicit "\n" so the closing fence and a blank line follow straight
        // after.
        append("read_only: $readOnly").append("\n---\n\n")
        append("# $name").append("\n\n")
        appendLine(description)
        appendLine()
        appendLine("## Primary Use")
        appendLine()
        appendLine(primaryUse)
        appendLine()
        appendLine("## When To Use")
        appendLine()
        appendLine("- Use this skill when the task matches its primary use.")
        appendLine()
        appendLine("## Reusable Knowledge")
        appendLine()
        appendLine("- Treat this skill as reusable guidance for related tasks, not as a single exact replay.")
        appendLine("- Use available runtime tools; do not assume shell, ADB, or Termux access.")
        appendLine("- Ask before external app handoffs or high-risk visible UI actions.")
        appendLine()
        appendLine("## How Agent Uses This Skill")
        appendLine()
        appendLine("- Match similar tasks using the primary use and app context.")
        appendLine("- Read reusable knowledge before choosing phone-control tools.")
        appendLine("- Use optional fast paths only when the current UI matches the expected state.")
        appendLine("- Fall back to normal reasoning and repair guidance when the UI differs.")
        if (knowledgeShortcuts.isNotEmpty()) {
            appendLine()
            appendLine("## Knowledge Shortcuts")
            appendLine()
            knowledgeShortcuts.forEach { appendLine("- $it") }
        }
    }
}

/**
 * Turns every runnable JSON block under the fast path headings into a generated draft fast path.
 * index is the block's position among all blocks, including the skipped ones, so the fallback name
 * for the second block is "Fast Path 2" even when the first block was rejected. Ids that repeat
 * keep only their first block.
 */
internal fun String.toPreviewFastPaths(risk: SkillRisk, fallbackSummary: List<String>): List<SkillFastPath> =
    localFastPathJsonBlocks(this).mapIndexedNotNull { index, json ->
        val value = runCatching { JSONObject(json) }.getOrNull() ?: return@mapIndexedNotNull null
        if (!isRunnableLocalFastPathJson(value)) return@mapIndexedNotNull null
        // Title, then name, then description, then a positional default. The chosen text is cut to
        // 60 characters for the title.
        val name = value.optString("title")
            .ifBlank { value.optString("name") }
            .ifBlank { value.optString("description") }
            .ifBlank { if (index == 0) "Suggested Fast Path" else "Fast Path ${index + 1}" }
        // Without an explicit id, the slug of the chosen name is used. A name that slugifies to
        // blank gives "fast-path-1", "fast-path-2", and so on.
        val id = value.optString("id")
            .ifBlank { name.slugify() }
            .ifBlank { "fast-path-${index + 1}" }
        SkillFastPath(
            id = id,
            title = name.take(60),
            description = value.optString("description").ifBlank {
                "Parameter-aware replay generated from the draft. Falls back to skill context when the current UI differs."
            },
            source = SkillFastPathSource.Generated,
            status = SkillStatus.Draft,
            risk = risk,
            inputs = localFastPathInputSpecs(value),
            inputSummary = localFastPathSummaryLines(value)
                .ifEmpty { fallbackSummary.ifEmpty { listOf("Replay the structured Local Fast Path Plan with the provided inputs.") } }
                .take(8),
            canRun = true,
        )
    }.distinctBy { it.id }

/**
 * Parameters may be objects or bare strings. Other entries are skipped, but their array index
 * still numbers later fallback ids.
 */
private fun localFastPathInputSpecs(value: JSONObject): List<SkillInputSpec> {
    val parameters = value.optJSONArray("parameters") ?: return emptyList()
    return (0 until parameters.length()).mapNotNull { index ->
        when (val parameter = parameters.opt(index)) {
            is JSONObject -> parameter.toFastPathInputSpec(index)
            is String -> parameter.toFastPathInputSpec(index)
            else -> null
        }
    }
}

/**
 * The name falls back through "parameter" and "role" to "input_N", and role defaults to that name.
 * A name of "due_date" gives the id "due-date" and the label "Due Date".
 */
private fun JSONObject.toFastPathInputSpec(index: Int): SkillInputSpec {
    val name = optString("name")
        .ifBlank { optString("parameter") }
        .ifBlank { optString("") }
        .ifBlank { optString("role") }
        .ifBlank { "input_${index + 1}" }
    val role = optString("role").ifBlank { name }
    val id = name.slugify().ifBlank { "input_${index + 1}" }
    return SkillInputSpec(
        id = id,
        label = optString("label").ifBlank { name.toInputLabel() },
        type = role.toFastPathInputType(),
        required = optBoolean("required", false),
        placeholder = optString("placeholder").takeIf { it.isNotBlank() },
        description = optString("description").takeIf { it.isNotBlank() } ?: role.toFastPathInputDescription(),
    )
}

/**
 * Bare string parameters are always optional and have no placeholder.
 */
private fun String.toFastPathInputSpec(index: Int): SkillInputSpec =
    SkillInputSpec(
        id = slugify().ifBlank { "input_${index + 1}" },
        label = toInputLabel(),
        type = toFastPathInputType(),
        required = false,
        placeholder = null,
        description = toFastPathInputDescription(),
    )

/**
 * The match is case-insensitive. For example, "Amount" gives Number, "message" gives
 * MultilineText, and any unlisted word gives Text.
 */
private fun String.toFastPathInputType(): SkillInputType =
    when (lowercase()) {
        "amount", "quantity", "number", "count" -> SkillInputType.Number
        "description", "body", "note", "text", "notes", "comment", "content", "message" -> SkillInputType.MultilineText
        else -> SkillInputType.Text
    }

/**
 * Only these words get a default description. Every other role gives null.
 */
private fun String.toFastPathInputDescription(): String? =
    when (lowercase()) {
        "query", "search" -> "Search text for this route."
        "title" -> "Optional title for this route."
        "body", "note", "text", "notes", "content", "message" -> "Text content for this route."
        else -> null
    }

/**
 * Splits on spaces, underscores and hyphens and capitalizes each word's first character, so
 * "due_date" becomes "Due Date". A blank name gives "Input".
 */
private fun String.toInputLabel(): String =
    split(Regex("[\\s_-]+"))
        .filter { it.isNotBlank() }
        .joinToString(" ") { token ->
            token.replaceFirstChar { it.uppercase() }
        }
        .ifBlank { "Input" }

/**
 * Gives at most three lines: when to use, input names and a step count. Input names come only from
 * object parameters, so bare string parameters are not listed.
 */
private fun localFastPathSummaryLines(value: JSONObject): List<String> = buildList {
    value.optString("whenToUse").takeIf { it.isNotBlank() }?.let { add("Use when: $it") }
    val params = value.optJSONArray("parameters")
    if (params != null) {
        val names = (0 until params.length()).mapNotNull { index ->
            params.optJSONObject(index)?.let { parameter ->
                parameter.optString("name").ifBlank { parameter.optString("role") }.takeIf { it.isNotBlank() }
            }
        }
        if (names.isNotEmpty()) add("Inputs: ${names.joinToString(", ")}")
    }
    val steps = value.optJSONArray("steps")
    if (steps != null) add("Steps: ${steps.length()} structured actions")
}

/**
 * True if any block under the fast path headings passes the runnable check. A block that fails to
 * parse counts as false.
 */
private fun hasRunnableLocalFastPathPlan(markdown: String): Boolean =
    localFastPathJsonBlocks(markdown).any { json ->
        runCatching { isRunnableLocalFastPathJson(JSONObject(json)) }.getOrDefault(false)
    }

/**
 * A block is runnable only if it passes three checks. The schema string must equal the fixed
 * value. It is read from schemaVersion, or from schema_version only when the first key is absent.
 * No parameter may be typed before some navigation step. At least one step must be concrete.
 */
private fun isRunnableLocalFastPathJson(value: JSONObject): Boolean {
    if (value.optString("schemaVersion", value.optString("schema_version")) != "dalravex.local_fast_path.v1") return false
    val anchors = value.optJSONObject("anchors") ?: JSONObject()
    val steps = value.optJSONArray("steps") ?: JSONArray()
    // Missing anchors or steps are treated as empty, so a plan with no steps fails the
    // concrete-step check below.
    if (!hasNavigationBeforeFirstTypeParameter(steps, anchors)) return false
    val stepObjects = (0 until steps.length()).mapNotNull { index -> steps.optJSONObject(index) }
    return stepObjects.any { isConcreteReplayStep(it, anchors) }
}

/**
 * Counts navigation steps until the first type_parameter step. Taps that look like focusing a text
 * field do not count. For example, [tap_anchor on an EditText anchor, type_parameter] fails, while
 * [press, type_parameter] passes. A plan with no type_parameter step always passes.
 */
private fun hasNavigationBeforeFirstTypeParameter(steps: JSONArray, anchors: JSONObject): Boolean {
    val stepObjects = (0 until steps.length()).mapNotNull { index -> steps.optJSONObject(index) }
    var navigationCount = 0
    stepObjects.forEach { step ->
        when (step.replayActionName()) {
            "press_until", "scroll", "press" -> navigationCount += 1
            "tap_anchor" -> if (!step.isLikelyTextInputFocusStep(anchors)) {
                navigationCount += 1
            }
            "type_parameter" -> return navigationCount > 0
            "tap_text" -> if (!step.isLikelyTextInputFocusStep(anchors)) {
                navigationCount += 1
            }
            else -> Unit
        }
    }
    return true
}

/**
 * An anchor counts as an input field when its role is "focus" or its className contains
 * "EditText". Otherwise the anchor's text hint, or the tap_text text, is tested as a field label.
 * A tap_anchor naming an unknown anchor gives a blank label, which is false.
 */
private fun JSONObject.isLikelyTextInputFocusStep(anchors: JSONObject): Boolean {
    val label = when (replayActionName()) {
        "tap_anchor" -> {
            val anchorName = optString("anchor").trim().ifBlank { optString("name").trim() }
            val anchor = anchors.optJSONObject(anchorName)
            if (anchor?.optString("role").equals("focus", ignoreCase = true)) return true
            val className = anchor?.optString("className").orEmpty()
            if (className.contains("EditText", ignoreCase = true)) return true
            anchor?.anchorTextHint().orEmpty()
        }
        "tap_text" -> optString("text")
        else -> ""
    }
    return label.isLikelyInputFieldLabel()
}

/**
 * Reads "action", or "type" when action is blank, trimmed and lowercased, so "Tap_Anchor" and
 * "tap_anchor" are treated alike.
 */
private fun JSONObject.replayActionName(): String =
    optString("action")
        .ifBlank { optString("type") }
        .trim()
        .lowercase()

/**
 * The first non-blank entry of "texts", or else "text".
 */
private fun JSONObject.anchorTextHint(): String =
    optJSONArray("texts")
        ?.let { array ->
            (0 until array.length()).mapNotNull { index ->
                array.optString(index).trim().takeIf { it.isNotBlank() }
            }.firstOrNull()
        }
        .orEmpty()
        .ifBlank { optString("text").trim() }

/**
 * Gathers parameter names from any of the six key spellings. Each key may hold an array or a
 * single string. Duplicate names are removed.
 */
private fun JSONObject.anchorParameterNames(): List<String> =
    listOf("textFromParameter", "text_from_parameter", "textFromParameters", "text_from_parameters", "parameterText", "parameter_text")
        .flatMap { field ->
            optJSONArray(field)?.let { array ->
                (0 until array.length()).mapNotNull { index -> array.optString(index).trim().takeIf { it.isNotBlank() } }
            } ?: listOfNotNull(optString(field).trim().takeIf { it.isNotBlank() })
        }
        .distinct()

/**
 * Trims colons, asterisks and spaces after collapsing whitespace, so "Title:*" becomes "title" and
 * matches. "Enter name" and "Email field" match by prefix or suffix, while "Search" does not.
 */
private fun String.isLikelyInputFieldLabel(): Boolean {
    val normalized = trim().lowercase().replace(Regex("\\s+"), " ").trim(':', '*', ' ')
    if (normalized.isBlank()) return false
    return normalized in setOf(
        "note",
        "title",
        "subject",
        "body",
        "content",
        "description",
        "message",
        "comment",
    ) ||
        normalized.endsWith(" field") ||
        normalized.endsWith(" input") ||
        normalized.startsWith("enter ") ||
        normalized.startsWith("write ") ||
        normalized.startsWith("type ")
}

/**
 * Takes the body under an exact "## Local Fast Paths" or "## Local Fast Path Plan" line. If
 * neither exists, it falls back to the first case-insensitive occurrence of "## Local Fast Path
 * Plan" up to the next "\n## ", which also catches a heading with trailing text. Every fenced
 * block, with or without a json tag, is taken non-greedily, trimmed and deduplicated.
 */
private fun localFastPathJsonBlocks(markdown: String): List<String> = listOf("Local Fast Paths", "Local Fast Path Plan")
    .mapNotNull { heading -> sectionMarkdown(markdown, heading).takeIf { it.isNotBlank() } }
    .ifEmpty {
        listOfNotNull(
            markdown.indexOf("## Local Fast Path Plan", ignoreCase = true)
                .takeIf { it >= 0 }
                ?.let { start -> markdown.substring(start).substringBefore("\n## ", missingDelimiterValue = markdown.substring(start)) },
        )
    }
    .flatMap { section ->
        Regex("(?s)```\\s*(?:json)?\\s*\\n?(.*?)\\n?```")
            .findAll(section)
            .map { match -> match.groupValues[1].trim() }
            .toList()
    }
    .filter { it.isNotBlank() }
    .distinct()

/**
 * The result includes the heading line itself. "### " subheadings do not end the section, because
 * they do not start with "## ".
 */
private fun sectionMarkdown(markdown: String, heading: String): String {
    val lines = markdown.lines()
    val start = lines.indexOfFirst { it.trim().equals("## $heading", ignoreCase = true) }
    if (start < 0) return ""
    val end = lines.drop(start + 1).indexOfFirst { it.trim().startsWith("## ") }
        .let { relative -> if (relative < 0) lines.size else start + 1 + relative }
    return lines.subList(start, end).joinToString("\n").trim()
}

/**
 * A tap_anchor step is concrete when its named anchor has coordinates, a fallback point, text or a
 * parameter binding, or when the step carries those itself. press_until needs a target. scroll,
 * tap_text and press always count. type_parameter and any unknown action never do, so a plan that
 * only types parameters is not runnable.
 */
private fun isConcreteReplayStep(step: JSONObject, anchors: JSONObject): Boolean {
    return when (step.replayActionName()) {
        "tap_anchor" -> {
            val anchorName = step.optString("anchor").ifBlank { step.optString("name") }.trim()
            val anchor = anchors.optJSONObject(anchorName)
            anchor != null && (
                anchor.has("x") ||
                    anchor.has("y") ||
                    anchor.optJSONArray("fallbackPt") != null ||
                    anchor.optJSONArray("fallback_pt") != null ||
                    anchor.optJSONArray("") != null ||
                    anchor.optString("text").isNotBlank() ||
                    (anchor.optJSONArray("texts")?.length() ?: 0) > 0 ||
                    anchor.anchorParameterNames().isNotEmpty()
                ) ||
                step.has("x") ||
                step.has("y") ||
                step.optJSONArray("fallbackPt") != null ||
                step.optJSONArray("fallback_pt") != null ||
                step.optJSONArray("") != null ||
                step.anchorParameterNames().isNotEmpty()
        }
        "press_until" -> step.hasPressUntilTarget()
        "scroll" -> true
        "tap_text", "press" -> true
        else -> false
    }
}

/**
 * Any non-blank target key, or a non-empty alternatives array under one of three spellings, is
 * enough.
 */
private fun JSONObject.hasPressUntilTarget(): Boolean =
    listOf("target", "query", "text", "untilTarget", "until_target", "untilText", "until_text")
        .any { optString(it).isNotBlank() } ||
        listOf("alternatives", "alternateTargets", "alternate_targets")
            .any { (optJSONArray(it)?.length() ?: 0) > 0 }

/**
 * Two optional replay inputs, title and body. storedDetail offers them only when the frontmatter
 * declares no inputs and the markdown holds a runnable plan.
 */
internal fun replayInputSpecs(): List<SkillInputSpec> = listOf(
    SkillInputSpec(
        id = "title",
        label = "Title",
        type = SkillInputType.Text,
        required = false,
        placeholder = "Optional title for this run",
        description = "Optional title to use when running this skill directly.",
    ),
    SkillInputSpec(
        id = "body",
        label = "Body",
        type = SkillInputType.MultilineText,
        required = false,
        placeholder = "Optional body text for this run",
        description = "Optional body or content text to use when running this skill directly.",
    ),
)

/**
 * Blank status, risk and scope get defaults. Other values are written unchecked, and the status
 * line is overwritten by withSkillStatus during import anyway. No repair guidance is written here:
 * withImportedSkillReviewDefaults adds that section afterwards.
 */
internal fun SkillSharePackageInfo.toGeneratedSkillMarkdown(): String =
    buildString {
        appendLine("---")
        appendLine("name: ${quoteYaml(name)}")
        appendLine("description: ${quoteYaml(description)}")
        appendLine("status: ${status.ifBlank { "draft" }}")
        appendLine("risk: ${risk.ifBlank { "medium" }}")
        appendLine("scope: ${scope.ifBlank { "tool" }}")
        appPackage?.let { appendLine("appPackage: $it") }
        appendLine("---")
        appendLine()
        appendLine("# $name")
        appendLine()
        // The visible paragraph falls back from description to primary use to a fixed sentence.
        // The Primary Use section falls back only to description, so it can be left blank.
        appendLine(description.ifBlank { primaryUse.ifBlank { "Shared DalraVex skill." } })
        appendLine()
        appendLine("## Primary Use")
        appendLine()
        appendLine(primaryUse.ifBlank { description })
        appendLine()
        appendLine("## Reusable Knowledge")
        appendLine()
        appendLine("- Use this imported skill as reusable guidance for related tasks.")
        appendLine("- Ask before external app handoffs or high-risk visible UI actions.")
        appendLine()
        appendLine("## How Agent Uses This Skill")
        appendLine()
        appendLine("- Match similar tasks using the primary use and app context.")
        appendLine("- Adapt to the current UI instead of treating the skill as an exact replay.")
    }

/**
 * Reads "key: value" lines between an opening "---" and the first later line that starts with
 * "---". Surrounding quotes are stripped. A key with a blank value collects the following "- "
 * items, joined with ", ". For example, "tags:" followed by "- notes" and "- 'daily'" gives tags =
 * "notes, daily". A key with no items is dropped. Values split at the first colon only.
 */
private fun parseFrontmatter(markdown: String): Map<String, String> {
    if (!markdown.startsWith("---")) return emptyMap()
    // The search starts at index 3, so the opening fence is never taken as the close.
    val end = markdown.indexOf("\n---", startIndex = 3)
    if (end < 0) return emptyMap()
    val map = mutableMapOf<String, String>()
    var pendingKey: String? = null
    val pendingItems = mutableListOf<String>()
    fun flushPending() {
        val key = pendingKey ?: return
        if (pendingItems.isNotEmpty()) map[key] = pendingItems.joinToString(", ")
        pendingKey = null
        pendingItems.clear()
    }
    for (raw in markdown.substring(3, end).lines()) {
        val line = raw.trim()
        if (line.startsWith("- ") && pendingKey != null) {
            pendingItems.add(line.drop(2).trim().trim('"', '\''))
            continue
        }
        // A line without a colon, such as the blank first line, ends any pending list.
        if (":" !in line) {
            flushPending()
            continue
        }
        flushPending()
        val idx = line.indexOf(':')
        val key = line.substring(0, idx).trim()
        val value = line.substring(idx + 1).trim().trim('"', '\'')
        if (value.isBlank()) {
            pendingKey = key
            continue
        }
        map[key] = value
    }
    flushPending()
    return map
}

/**
 * end + 4 skips the "\n---" of the closing fence. Without a closing fence the whole text is
 * returned unchanged.
 */
private fun stripFrontmatter(markdown: String): String {
    if (!markdown.startsWith("---")) return markdown
    val end = markdown.indexOf("\n---", startIndex = 3)
    return if (end < 0) markdown else markdown.substring(end + 4).trim()
}

/**
 * Without frontmatter, prepends a block holding only the status line. With an opening fence but no
 * closing one, returns the text unchanged. Otherwise it rewrites every line in the head that
 * starts with a status key, or appends "status: draft" just before the closing fence.
 */
internal fun String.withSkillStatus(status: SkillStatus): String {
    val value = status.name.lowercase()
    if (!startsWith("---")) {
        return buildString {
            appendLine("---")
            append("status: $value").append("\n---\n\n")
            append(this@withSkillStatus)
        }
    }
    val end = indexOf("\n---", startIndex = 3)
    if (end < 0) return this
    val head = substring(0, end)
    val tail = substring(end)
    // The multiline regex also matches status lines inside a dash list in the head, and each one
    // is replaced.
    val updatedHead = if (Regex("""(?m)^status\s*:\s*.*$""").containsMatchIn(head)) {
        head.replace(Regex("""(?m)^status\s*:\s*.*$"""), "status: $value")
    } else {
        "$head\nstatus: $value"
    }
    return updatedHead + tail
}

/**
 * Checks the knowledge, execution and repair groups separately and appends a default section only
 * for each group that has no bullets. These section searches scan the whole text, frontmatter
 * included, so a frontmatter line that contains a phrase also opens a section.
 */
fun String.withImportedSkillReviewDefaults(): String {
    val hasKnowledge = sectionBullets(
        this,
        "reusable knowledge",
        "useful knowledge",
        "knowledge shortcuts",
        "local guidance",
        "app-local guidance",
    ).isNotEmpty()
    val hasExecutionGuidance = listOf(
        "execution guidance",
        "how agent uses this skill",
        "how the agent uses this skill",
        "agent use note",
        "agent use",
        "agent usage",
        "agent guidance",
    ).any { sectionBullets(this, it).isNotEmpty() }
    val hasRepairGuidance = sectionBullets(this, "repair guidance").isNotEmpty()
    if (hasKnowledge && hasExecutionGuidance && hasRepairGuidance) {
        return deduplicateSkillGuidanceSections()
    }
    return buildString {
        append(this@withImportedSkillReviewDefaults.trimEnd())
        if (!hasKnowledge) {
            appendLine()
            appendLine()
            appendLine("## Reusable Knowledge")
            appendLine()
            appendLine("- Treat this shared skill as reusable guidance for related tasks.")
            appendLine("- Adapt the guidance to the current app state instead of treating it as an exact replay.")
        }
        if (!hasExecutionGuidance) {
            appendLine()
            appendLine()
            appendLine("## Execution Guidance")
            appendLine()
            appendLine("- Match similar tasks using the skill purpose, app context, and reusable knowledge.")
            appendLine("- Prefer safe visible actions and ask before high-risk app handoffs.")
        }
        if (!hasRepairGuidance) {
            appendLine()
            appendLine()
            appendLine("## Repair Guidance")
            appendLine()
            appendLine("- If the current UI differs from the shared skill, inspect the screen and continue with normal agent reasoning.")
            appendLine("- If a fast path is unavailable or fails, use the skill as knowledge rather than blocking the task.")
        }
    }.deduplicateSkillGuidanceSections()
}

/**
 * The first "# " line, without the marker. Lines starting with "##" do not match.
 */
private fun heading(markdown: String): String? =
    markdown.lineSequence()
        .firstOrNull { it.trim().startsWith("# ") }
        ?.trim()
        ?.removePrefix("# ")
        ?.trim()

/**
 * Splits on blank lines, removes heading lines from each block, and returns the first block that
 * is not a list, a table or a code fence.
 */
private fun firstParagraph(markdown: String): String =
    stripFrontmatter(markdown).split(Regex("\\n\\s*\\n")).map {
        it.replace(Regex("(?m)^#.*$"), "").trim()
    }.firstOrNull {
        it.isNotBlank() && !it.startsWith("-") && !it.startsWith("|") && !it.startsWith("```")
    }.orEmpty()

/**
 * Strips leading "#", "-" and "*" markers, so "## Primary Use" becomes "Primary Use" and is kept.
 * Lines shorter than eight characters are dropped, and at most 16 lines remain.
 */
internal fun String.bodyLines(): List<String> =
    stripFrontmatter(this)
        .lines()
        .map {
            it.trim().trimStart('#', '-', '*')
                .trim()
        }
        .filter { it.length >= 8 && !it.startsWith("---") }
        .take(16)

/**
 * Only "- " and "* " bullets count. Numbered lists are ignored.
 */
private fun bulletLines(markdown: String): List<String> =
    markdown.lines()
        .map { it.trim() }
        .filter { it.startsWith("- ") || it.startsWith("* ") }
        .map { it.drop(2).trim() }
        .filter { it.isNotBlank() }

/**
 * Text that fits is returned whole, without frontmatter. Longer text keeps the first heading, cut
 * to 120 characters, plus the known sections in the order of SKILL_CONTEXT_SECTION_SPECS, not
 * document order. Each spec takes the first matching section, and sections no spec names are
 * dropped. Each kept section gets a body budget by weight.
 */
fun String.trimForSkillContext(limit: Int = 1_800): String {
    val text = stripFrontmatter(trim())
    if (text.length <= limit) return text
    if (limit <= 0) return ""
    val heading = text.lineSequence()
        .firstOrNull { it.trimStart().startsWith("# ") }
        ?.trim()
        ?.let { compactSkillContextLine(it, limit = 120) }
        .orEmpty()
    val sections = text.toSkillContextSections()
    val prioritized = SKILL_CONTEXT_SECTION_SPECS
        .mapNotNull { spec ->
            sections.firstOrNull { section -> section.matchesAny(spec.names) }
                ?.let { it to spec.weight }
        }
    // Without any known section, the whole text is compacted line by line instead.
    if (prioritized.isEmpty()) return compactSkillContextLines(text, limit)
    // Reserves room for the headings and the "\n\n" joins. With a 20-character heading and the
    // sections "Primary Use" and "Repair Guidance", it reserves 20 + 16 + 20 + 2 × 2 = 60
    // characters, leaving limit − 60 for the bodies.
    val headingBudget = heading.length + prioritized.sumOf { ("## ${it.first.heading}\n\n").length } + ((prioritized.size + if (heading.isBlank()) 0 else 1) - 1).coerceAtLeast(0) * 2
    val bodyBudget = (limit - headingBudget).coerceAtLeast(0)
    val sectionBudgets = prioritized.allocateSkillContextSectionBudgets(bodyBudget)
    return buildList {
        if (heading.isNotBlank()) add(heading)
        prioritized.forEachIndexed { index, (section, _) ->
            val body = compactSkillContextLines(section.body, sectionBudgets[index])
            if (body.isNotBlank()) add("## ${section.heading}\n\n$body")
        }
    }.joinToString("\n\n").take(limit)
}

/**
 * Fast path sections are kept verbatim, even past the limit, and placed last. The rest of the text
 * gets what is left after them and a two-character separator. With the default limit of 4200 and
 * 3000 characters of plan, it gets 1198. A plan longer than the limit leaves a budget of 0, so
 * only the plan is returned.
 */
fun String.trimForFastPathSkillContext(limit: Int = 4_200): String {
    val text = stripFrontmatter(trim())
    val fastPathText = FAST_PATH_SKILL_SECTION_TITLES
        .mapNotNull { title -> sectionMarkdown(text, title).takeIf { it.isNotBlank() } }
        .distinct()
        .joinToString("\n\n")
    if (fastPathText.isBlank()) return text.trimForSkillContext(limit)
    val remainingBudget = (limit - fastPathText.length - 2).coerceAtLeast(0)
    val compactText = text
        .withoutSkillContextSections(FAST_PATH_SKILL_SECTION_TITLES)
        .trimForSkillContext(remainingBudget)
    return listOf(compactText, fastPathText)
        .filter { it.isNotBlank() }
        .joinToString("\n\n")
}

/**
 * Drops each "## " section whose heading matches one of the titles, from its heading up to the
 * next "## " heading. The comparison runs on lowercased headings after the same rewriting is
 * applied to both sides.
 */
private fun String.withoutSkillContextSections(titles: Set<String>): String {
    val normalizedTitles = titles.map { title ->
        title.lowercase().replace(Regex(""), " ").trim()
    }.toSet()
    var skipping = false
    return lineSequence()
        .filter { line ->
            if (line.trimStart().startsWith("## ")) {
                val heading = line.trim().removePrefix("## ").lowercase().replace(Regex(""), " ").trim()
                skipping = heading in normalizedTitles
            }
            !skipping
        }
        .joinToString("\n")
        .trim()
}

/**
 * Splits the text at "## " lines. Text before the first heading and sections with a blank body are
 * dropped. Sections whose headings are equal after lowercasing are merged: the first heading is
 * kept and the distinct bodies are joined.
 */
private fun String.toSkillContextSections(): List<SkillContextSection> {
    val lines = lines()
    val indices = lines.indices.filter { lines[it].trimStart().startsWith("## ") }
    return indices.mapIndexedNotNull { index, lineIndex ->
        val heading = lines[lineIndex].trim().removePrefix("## ").trim()
        val nextIndex = indices.getOrNull(index + 1) ?: lines.size
        val body = lines.subList(lineIndex + 1, nextIndex).joinToString("\n").trim()
        if (heading.isBlank() || body.isBlank()) null else SkillContextSection(heading, body)
    }.groupBy { it.heading.lowercase().replace(Regex(""), " ").trim() }
        .map { (_, sections) ->
            sections.first().copy(body = sections.map { it.body }.distinct().joinToString("\n"))
        }
}

/**
 * First gives each section totalBudget × weight / totalWeight, using integer division and capped
 * at the body length. The leftover is then shared in rounds among sections that are not yet full,
 * heaviest first. For example, a budget of 100 with weights 10 and 2 and bodies of 50 and 200
 * first gives 50 and 16. The second section then receives the remaining 34, ending at 50.
 */
private fun List<Pair<SkillContextSection, Int>>.allocateSkillContextSectionBudgets(totalBudget: Int): IntArray {
    if (isEmpty() || totalBudget <= 0) return IntArray(size)
    val budgets = IntArray(size)
    val totalWeight = sumOf { it.second }.coerceAtLeast(1)
    var allocated = 0
    forEachIndexed { index, (section, weight) ->
        val budget = (totalBudget * weight / totalWeight).coerceAtMost(section.body.length)
        budgets[index] = budget
        allocated += budget
    }
    var remaining = (totalBudget - allocated).coerceAtLeast(0)
    // Hand leftover budget to sections that still have text, heaviest weight first.
    while (remaining > 0) {
        val eligible = indices
            .filter { index -> budgets[index] < this[index].first.body.length }
            .sortedWith { a, b -> this[b].second.compareTo(this[a].second) }
        if (eligible.isEmpty()) break
        // At least one character per round, so a leftover smaller than the number of eligible
        // sections still drains, starting with the heaviest.
        val share = (remaining / eligible.size).coerceAtLeast(1)
        eligible.forEach { index ->
            if (remaining <= 0) return@forEach
            val available = this[index].first.body.length - budgets[index]
            val grant = minOf(share, available, remaining)
            budgets[index] += grant
            remaining -= grant
        }
    }
    return budgets
}

/**
 * Drops blank lines and reserves one newline per gap. The rest is split evenly, with the remainder
 * going to the earliest lines. With a limit of 50 and four lines there are three separators and a
 * line budget of 47, so the lines get 12, 12, 12 and 11. Each line is shortened in the middle.
 */
private fun compactSkillContextLines(text: String, limit: Int): String {
    val body = text.trim()
    if (body.length <= limit) return body
    if (limit <= 0) return ""
    val lines = body.lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .toList()
    if (lines.isEmpty()) return ""
    val separatorBudget = (lines.size - 1).coerceAtMost(limit)
    // Every line is granted at least one character even when that overshoots the limit. The final
    // take(limit) cuts the excess.
    val lineBudget = (limit - separatorBudget).coerceAtLeast(lines.size)
    val basePerLine = lineBudget / lines.size
    var extra = lineBudget % lines.size
    return lines.joinToString("\n") { line ->
        val lineLimit = basePerLine + if (extra > 0) 1.also { extra -= 1 } else 0
        compactSkillContextLine(line, lineLimit)
    }.take(limit)
}

/**
 * Keeps two thirds of the room from the start and one third from the end, joined by "...". With a
 * limit of 20 that is 11 head characters and 6 tail characters. At a limit of 7 or less the text
 * is simply cut. Trimming the spaces around the marker can shorten the result further.
 */
private fun compactSkillContextLine(text: String, limit: Int): String {
    if (limit <= 0) return ""
    if (text.length <= limit) return text
    if (limit <= 7) return text.take(limit)
    val marker = "..."
    val available = limit - marker.length
    val head = (available * 2) / 3
    val tail = available - head
    return text.take(head).trimEnd() + marker + text.takeLast(tail).trimStart()
}

/**
 * Starts after the first line whose lowercased text contains any name, whether or not it is a
 * heading. It stops at the next line starting with "#" at any level and keeps only bullet lines.
 * Names must be lowercase to match.
 */
private fun sectionBullets(markdown: String, vararg names: String): List<String> {
    val lines = markdown.lines()
    val start = lines.indexOfFirst { line ->
        val text = line.trim().trimStart(*charArrayOf()).trim().lowercase()
        names.any { text.contains(it) }
    }
    if (start < 0) return emptyList()
    val section = lines.drop(start + 1)
        .takeWhile { !it.trim().startsWith("#") }
    return bulletLines(section.joinToString("\n"))
}

/**
 * Same search as sectionBullets, but returns the raw text of the section, bullets and prose alike.
 */
private fun sectionText(markdown: String, vararg names: String): String {
    val lines = markdown.lines()
    val start = lines.indexOfFirst { line ->
        val text = line.trim().trimStart(*charArrayOf()).trim().lowercase()
        names.any { text == it || text.contains(it) }
    }
    if (start < 0) return ""
    val section = lines.drop(start + 1)
        .takeWhile { !it.trim().startsWith("#") }
    return section.joinToString("\n").trim()
}

/**
 * Matches the first case-insensitive dotted identifier with at least three parts, each starting
 * with a letter. A dotted name in ordinary prose matches too.
 */
private fun firstAndroidPackageName(markdown: String): String? =
    Regex("\\b[a-z][a-z0-9_]*(?:\\.[a-z][a-z0-9_]*){2,}\\b", RegexOption.IGNORE_CASE).find(markdown)?.value

private fun splitList(text: String): List<String> =
    text.trim().trim('[', ']').split(',', ';', '|').map { it.trim().trim('"', '\'') }.filter { it.isNotBlank() }

/**
 * A null value or an unrecognized word both give the default. A misspelled status in a stored file
 * is therefore read as Trusted by parseSkillMarkdown.
 */
private fun toSkillStatus(value: String?, default: SkillStatus): SkillStatus =
    when (value?.trim()?.lowercase() ?: return default) {
        "installed", "readonly", "read-only", "trusted" -> SkillStatus.Trusted
        "tested" -> SkillStatus.Tested
        "approved", "reviewed" -> SkillStatus.Approved
        "draft" -> SkillStatus.Draft
        "broken" -> SkillStatus.Broken
        else -> default
    }

/**
 * Draft and Broken are the statuses left out.
 */
fun SkillStatus.isEligibleForAutomaticRouting(): Boolean =
    this == SkillStatus.Approved || this == SkillStatus.Tested || this == SkillStatus.Trusted

/**
 * "critical" folds into High. A missing or unknown value gives the default.
 */
internal fun String?.toSkillRisk(default: SkillRisk): SkillRisk =
    when (this?.trim()?.lowercase() ?: return default) {
        "low" -> SkillRisk.Low
        "medium" -> SkillRisk.Medium
        "high", "critical" -> SkillRisk.High
        else -> default
    }

internal fun String?.toSkillScope(default: SkillScope): SkillScope =
    when (this?.trim()?.lowercase() ?: return default) {
        "app" -> SkillScope.App
        "scenario" -> SkillScope.Scenario
        "system" -> SkillScope.System
        "tool" -> SkillScope.Tool
        else -> default
    }

/**
 * "built-in" and "builtin" both map to Installed. A missing or unknown value gives Unknown.
 */
internal fun String?.toSkillSource(): SkillSource =
    when (this?.trim()?.lowercase() ?: return SkillSource.Unknown) {
        "built-in", "builtin", "installed" -> SkillSource.Installed
        "demo" -> SkillSource.Demo
        "generated" -> SkillSource.Generated
        else -> SkillSource.Unknown
    }

/**
 * A token with any character in the tested range needs only two characters. Any other token needs
 * at least three and must not be a listed stop word.
 */
internal fun String.isRouteTokenSignificant(): Boolean {
    if (isBlank()) return false
    if (any { it in '\u4e00'..'\u9fff' }) return length >= 2
    if (length < 3) return false
    return this !in setOf(
        "the", "and", "for", "with", "you", "can", "please", "this", "that",
        "app", "apps", "local", "task", "tasks", "user", "request", "",
        "test", "send", "share", "export", "file", "files", "document", "documents",
        "artifact", "artifacts", "make", "create", "add", "run", "use",
    )
}

/**
 * Lowercases, turns each run of characters outside a-z and 0-9 into one hyphen, trims the edge
 * hyphens, and cuts the result to 80 characters. For example, "Send Weekly Report!" becomes
 * "send-weekly-report". storedDir treats an id as stored only when slugify leaves it unchanged.
 */
internal fun String.slugify(): String =
    lowercase()
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim('-')
        .take(80)

/**
 * JSON string quoting: double quotes with backslash escapes, which is also a valid YAML
 * double-quoted scalar.
 */
private fun quoteYaml(text: String): String =
    JSONObject.quote(text)

/**
 * The order of this list sets the section order in trimmed context, and the weights set the
 * relative shares. The fast path plan, at weight 10, starts with five times the share of primary
 * use, at weight 2.
 */
private val SKILL_CONTEXT_SECTION_SPECS = listOf(
    SkillContextSectionSpec(2, setOf("primary use")),
    SkillContextSectionSpec(10, setOf("local fast path plan", "local fast paths")),
    SkillContextSectionSpec(4, setOf("how agent uses this skill", "how agent uses")),
    SkillContextSectionSpec(7, setOf("demo steps", "recorded steps")),
    SkillContextSectionSpec(4, setOf("execution guidance")),
    SkillContextSectionSpec(3, setOf("repair guidance")),
    SkillContextSectionSpec(3, setOf("validation", "completion validation")),
    SkillContextSectionSpec(2, setOf("reusable knowledge")),
)

/**
 * sectionMarkdown compares these headings case-insensitively.
 */
private val FAST_PATH_SKILL_SECTION_TITLES = setOf(
    "Local Fast Paths",
    "Local Fast Path Plan",
)
