package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillStatus
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject
import java.util.Locale

private const val SKILL_CONTEXT_FINGERPRINT_EVENT_TYPE = "skill_context.fingerprint"

internal val HIDDEN_RUNTIME_EVENT_TYPES = setOf(
  SKILL_CONTEXT_FINGERPRINT_EVENT_TYPE,
  "run.execution_config",
  "run.ui_telemetry",
  "run.ui_effect_verification",
)

/** A run belongs to the current skill generation only if it started at or after the skill's creation time. */
fun SkillRunSummary.belongsToSkillGeneration(
  skillId: String,
  skillCreatedAt: Long?,
): Boolean {
  if (this.skillId != skillId) return false
  // A missing or non-positive creation time turns off the generation filter, so every run of the
  // skill counts. A run with no start time is rejected only when the filter applies.
  val minimumCreatedAt = skillCreatedAt?.takeIf { it > 0 } ?: return true
  val runTime = startedAt ?: return false
  return runTime >= minimumCreatedAt
}

/**
 * Words too generic to tell one skill from another. They never count as shared identity.
 */
private val AUTOMATIC_ROUTE_IDENTITY_STOPWORDS = setOf(
  "the", "and", "for", "with", "from", "into", "this", "that", "user", "request",
  "app", "apps", "android", "google", "mobile", "local", "skill", "task", "demo",
  "recorded", "reusable", "guidance", "workflow", "fast", "path", "plan", "title",
  "body", "content", "text", "input", "value", "field", "optional", "test", "com",
)

internal fun String.trimForLocalConversation(limit: Int): String {
  val clean = trim()
  // The marker is appended after `limit` characters, so the result can exceed `limit` by the
  // marker's length.
  return if (clean.length <= limit) clean else clean.take(limit) + "\n...[truncated]"
}

internal fun LocalSkillExecutionRouteMode.metricsValue(): String =
  when (this) {
    LocalSkillExecutionRouteMode.PlainAgent -> "plain_agent"
    LocalSkillExecutionRouteMode.SkillPlan -> "skill_plan"
    LocalSkillExecutionRouteMode.FastPathFirst -> "fast_path_first"
    LocalSkillExecutionRouteMode.ExplicitFastPath -> "explicit_fast_path"
  }

internal fun String.isFastPathModeRequest(): Boolean {
  val preference = skillRoutePreference()
  if (preference.equals("fast_path_first", ignoreCase = true)) return true
  return contains("fast path mode", ignoreCase = true) ||
    contains("Fast path steps:", ignoreCase = true)
}

/**
 * A strong fast-path match can stand in for a score below the minimum.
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

private fun String.requestsSkillPlanOnly(): Boolean {
  val lower = lowercase(Locale.US)
  val preference = skillRoutePreference()
  // A "Route preference: skill_guided_plan" directive counts as plan-only regardless of the
  // phrases below.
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

fun String.hasSkillExecutionIntent(): Boolean {
  val lower = lowercase(Locale.US)
  // A fast-path mode request counts as intent before any plan-only phrase is checked.
  // `shouldTryAutomaticFastPath` still rejects such text separately through
  // `requestsSkillPlanOnly`.
  if (isFastPathModeRequest()) return true
  if (skillRoutePreference().equals("skill_guided_plan", ignoreCase = true)) return false
  if (requestsSkillPlanOnly()) return false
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
  // These substring hints override any action word, so "delete the note" returns false even though
  // "delete" is an action family.
  if (nonExecutionHints.any(lower::contains)) return false
  // Any recognised action family counts as intent before the looser verb list below is consulted.
  if (automaticRouteActionFamilies().isNotEmpty()) return true
  // Plain substring checks. The trailing spaces in "do " and "open " require a following word.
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
  val queryActions = query.automaticRouteActionFamilies()
  if (queryActions.isEmpty()) {
    return false
  }
  val capabilityText = buildString {
    append(detail.name)
    detail.fastPaths.forEach { append(' ').append(it.title) }
  }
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
  // Two shared identity terms are enough. Otherwise one shared term must also come from the
  // package ids. For example, "com.google.android.keep" yields only "keep", because "com",
  // "google" and "android" are stopwords.
  if (sharedIdentity.size >= 2) return true
  val routePackages = detail.appPackages.ifEmpty { listOfNotNull(detail.appPackage) }
  val packageTerms = routePackages.joinToString(" ").automaticRouteIdentityTerms()
  return sharedIdentity.any(packageTerms::contains)
}

/**
 * At least one fast path must be runnable before the text match is even considered.
 */
fun LocalSkillRouteMatch.isStrongAutomaticFastPathMatch(query: String): Boolean =
  detail.fastPaths.any { it.canRun } && isStrongAutomaticSkillMatch(query)

private fun String.automaticRouteActionFamilies(): Set<String> {
  val lower = lowercase(Locale.US)
  val tokens = buildSet {
    Regex("[a-z0-9]+")
      .findAll(lower)
      .mapNotNullTo(this) { token -> token.value.automaticRouteActionFamily() }
  }.toMutableSet()
  // The token regex above keeps only ASCII runs, so Chinese verbs are matched as substrings of the
  // whole lowercased text.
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
 * The first matching branch wins. Prefix stems cover inflections: "creating", "created" and
 * "creates" all map to "create", "started" maps to "open", and "share" maps to "send".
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
 * Verbs are dropped so that only nouns and app names count as identity. The CJK range lets a run
 * of Chinese characters form a single token.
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
 * For example, "stories" becomes "story" and "notes" becomes "note". "class" is unchanged because
 * of its double s, and "bus" is unchanged because it is under four characters.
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
 * Only the first line starting with the label (case-insensitive) is used, and its value is
 * whatever follows the first colon. A blank value gives null.
 */
private fun String.directiveValue(label: String): String? =
  lineSequence()
    .map { it.trim() }
    .firstOrNull { line -> line.startsWith("$label:", ignoreCase = true) }
    ?.substringAfter(':')
    ?.trim()
    ?.takeIf { it.isNotBlank() }

internal fun Context.appVersionName(): String =
  runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0)).versionName
    } else {
      @Suppress("DEPRECATION")
      packageManager.getPackageInfo(packageName, 0).versionName
    }
  }.getOrNull().orEmpty().ifBlank { "local" }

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
 * For example, "Google Play Store" becomes "googleplaystore" and "Keep & Notes" becomes
 * "keepandnotes".
 */
internal fun String.normalizedAppName(): String =
  lowercase(Locale.US)
    .replace("&", "and")
    .replace(Regex("[^a-z0-9]+"), "")

/**
 * Limit defaults to 24, and "actionable" is consulted only when "actionableOnly" is absent.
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
  // Blank text or a generic screen phrase gives null, meaning no query.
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
  // Both a transfer verb and an artifact word are required: "send the report" is true, while "send
  // a message" is false.
  return transferVerb && artifactWord
}

private fun String.asJsonObjectOrNull(): JSONObject? =
  runCatching {
    // Only brace-wrapped text is parsed. A parse failure gives null, so malformed JSON is handled
    // as plain text.
    trim().takeIf { it.startsWith("{") && it.endsWith("}") }?.let(::JSONObject)
  }.getOrNull()

private fun firstString(json: JSONObject, vararg names: String): String? {
  names.forEach { name ->
    if (json.has(name)) {
      // Non-string values come back as their text form. Blank values fall through to the next
      // name.
      val value = json.optString(name).trim()
      if (value.isNotBlank()) return value
    }
  }
  return null
}

private fun firstInt(json: JSONObject, vararg names: String): Int? {
  names.forEach { name ->
    if (json.has(name) && !json.isNull(name)) {
      // Zero or negative values are skipped, so the caller's default applies.
      json.optInt(name).takeIf { it > 0 }?.let { return it }
    }
  }
  return null
}

fun String?.requiresAccessibilityDisclosure(): Boolean {
  // Null gives false.
  return this?.contains("accessibility", ignoreCase = true) == true
}

internal fun String?.emailSharePackageName(): String? {
  val label = this?.lowercase(Locale.US).orEmpty()
  return when {
    label.contains("gmail") -> "com.google.android.gm"
    else -> null
  }
}

internal fun String.looksLikeEmailAddress(): Boolean =
  Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(trim())

internal fun String.localFastPathJsonBlocks(): List<String> =
  listOf("Local Fast Paths", "Local Fast Path Plan")
    .mapNotNull { sectionMarkdown(it).takeIf(String::isNotBlank) }
    .ifEmpty {
      // Used only when neither section yields content. It searches for the heading anywhere in the
      // text and reads up to the next "\n## ", or to the end.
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

private fun String.sectionMarkdown(title: String): String {
  val lines = lineSequence().toList()
  val start = lines.indexOfFirst { it.trim().equals("## $title", ignoreCase = true) }
  if (start < 0) return ""
  val nextTitle = lines.drop(start + 1).indexOfFirst { it.trim().startsWith("## ") }
  // The section includes its heading line and stops before the next "## " line.
  val end = if (nextTitle < 0) lines.size else start + 1 + nextTitle
  return lines.subList(start, end).joinToString("\n").trim()
}

/**
 * For example, "My Skill!" becomes "my-skill". The result is capped at 80 characters.
 */
internal fun String.slugify(): String =
  lowercase(Locale.US)
    .replace(Regex("[^a-z0-9]+"), "-")
    .trim('-')
    .take(80)
