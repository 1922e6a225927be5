/*
 * Turns run status, progress and token usage into display strings, and turns assistant text into
 * sections, markdown blocks and styled text. Tool activity is written as a "Tools · N" heading,
 * one step line per event, a blank line, then the body. toAssistantMessageSections splits that
 * shape apart again at the first blank line. toMarkdownBlocks parses block structure line by line,
 * and toBasicMarkdown then styles inline spans, storing link targets under MARKDOWN_URL_TAG.
 * extractMarkdownUrls collects the same kinds of link targets as a plain list.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RunProgress
import ai.dalravex.companion.runtime.RunProgressEvent
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RunTokenUsage

import android.text.format.DateFormat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

import java.util.Locale

/**
 * Annotation key under which toBasicMarkdown stores each link's URL, so a tapped span can be
 * mapped back to its target.
 */
internal const val MARKDOWN_URL_TAG = "URL"

/**
 * Uses startedAt, else updatedAt, and returns false when both are null. Example: with submittedAt
 * 10_000, a start of 9_500 is not older, because 9_500 < 9_000 is false, but 8_900 is older.
 */
internal fun RunStatusResult.isOlderThan(submittedAt: Long): Boolean {
    val rawStartedAt = startedAt ?: updatedAt ?: return false
    // Tolerate up to one second of difference.
    return rawStartedAt < submittedAt - 1_000
}

/**
 * With no visible tool events the result is just the text, plus the detail on a second line when
 * it is not blank. Otherwise the "\n\n" is kept even when the supplemental text is empty, so
 * toAssistantMessageSections still finds the separator and gives an empty body.
 */
internal fun RunProgress.toDisplayText(): String {
    val toolEvents = events.filter { it.shouldShowInToolActivity() }
    if (toolEvents.isEmpty()) {
        val detailText = detail?.takeIf { it.isNotBlank() }
        return if (detailText == null) text else "$text\n$detailText"
    }
    val eventText = toolEvents.joinToString("\n") { it.toStepLine() }
    val displayText = detail?.takeIf { it.isNotBlank() }?.let { "$text\n$it" } ?: text
    // Skip the progress text when it only repeats one of the step lines.
    val supplementalText = if (toolEvents.any { displayText.isSameToolLine(it.toStepLine()) }) {
        ""
    } else {
        displayText
    }
    return "${toolEvents.toolActivityHeading()}\n$eventText\n\n$supplementalText"
}

/**
 * Prefers result over message. A blank outcome or no visible tool events returns the outcome
 * alone, so a blank outcome also hides the step list.
 */
internal fun RunStatusResult.toTerminalDisplayText(): String {
    val outcome = result ?: message
    val toolEvents = progress?.events?.filter { it.shouldShowInToolActivity() }.orEmpty()
    if (toolEvents.isEmpty() || outcome.isBlank()) return outcome
    val eventText = toolEvents.joinToString("\n") { it.toStepLine() }
    return "${toolEvents.toolActivityHeading()}\n$eventText\n\n$outcome"
}

/**
 * Joins the available parts with " · ", skipping zero or missing counts. Example: total 12_500
 * with cached 10_000 gives "12k processed · 2.5k new · 10k cached". In and out counts are left out
 * there because the total already covers them.
 */
internal fun RunTokenUsage.toDisplayText(): String {
    val parts = mutableListOf<String>()
    requestCount?.let { parts += it.requestCountText() }
    val cached = cachedTokens
    var totalIncludesCache = false
    totalTokens?.let { total ->
        parts += "${total.formatTokenCount()} processed"
        // A cached count larger than the total clamps to 0. "new" is then omitted and the in/out
        // counts are shown instead.
        val nonCached = cached?.let { (total - it).coerceAtLeast(0) }
        if (nonCached != null && nonCached > 0) {
            parts += "${nonCached.formatTokenCount()} new"
            totalIncludesCache = true
        }
    }
    if (!totalIncludesCache) {
        inputTokens?.takeIf { it > 0 }?.let { parts += "${it.formatTokenCount()} in" }
        outputTokens?.takeIf { it > 0 }?.let { parts += "${it.formatTokenCount()} out" }
    }
    if (cached != null && cached > 0) parts += "${cached.formatTokenCount()} cached"
    reasoningTokens?.takeIf { it > 0 }?.let { parts += "${it.formatTokenCount()} reasoning" }
    // A non-blank preformatted cost string returns early, so estimatedCostUsd is never shown
    // alongside it.
    estimatedCost?.takeIf { it.isNotBlank() }?.let {
        parts += it
        return parts.joinToString(" · ")
    }
    estimatedCostUsd?.takeIf { it > 0 }?.let { parts += formatEstimatedCost(it) }
    return parts.joinToString(" · ")
}

/**
 * Example: 750 gives "750ms", 1_500 gives "1.5s", 2_000 gives "2s" after the ".0" is removed, and
 * 125_000 gives "2m 5s". Negative values fall into the millisecond branch.
 */
internal fun Long.taskDurationText(): String = when {
    this < 1_000 -> "${this}ms"
    this < 60_000 -> "${(this / 1_000.0).toString().trimTrailingZero()}s"
    else -> "${this / 60_000}m ${(this % 60_000) / 1_000}s"
}

internal fun Long.relativeTimeText(now: Long = System.currentTimeMillis()): String {
    // Clamping to zero makes future timestamps read "Just now". Each unit uses floor division, so
    // 90 minutes reads "1h ago".
    val delta = (now - this).coerceAtLeast(0)
    val minute = 60_000L
    val hour = 60 * minute
    val day = 24 * hour
    return when {
        delta < minute -> "Just now"
        delta < hour -> "${delta / minute}m ago"
        delta < day -> "${delta / hour}h ago"
        delta < 7 * day -> "${delta / day}d ago"
        else -> "${delta / day}d ago"
    }
}

/**
 * 24-hour clock time in the device's default time zone.
 */
internal fun Long.messageTimeText(): String =
    DateFormat.format("HH:mm", this).toString()

/**
 * Values of at least 10k or 10M are truncated to whole units, so 15_678 gives "15k". Smaller
 * values keep one decimal, so 1_234 gives "1.2k" and 1_000 gives "1k" after trimming.
 */
private fun Long.formatTokenCount(): String = when {
    this >= 10_000_000 -> "${this / 1_000_000}M"
    this >= 1_000_000 -> "%.1fM".format(this / 1_000_000.0).trimTrailingZeros()
    this >= 10_000 -> "${this / 1_000}k"
    this >= 1_000 -> "%.1fk".format(this / 1_000.0).trimTrailingZeros()
    else -> toString()
}

/**
 * Costs below one cent keep four decimals, so 0.0042 gives "$0.0042" and 0.5 gives "$0.50".
 */
private fun formatEstimatedCost(cost: Double): String {
    val formatted = if (cost < 0.01) "%.4f".format(cost) else "%.2f".format(cost)
    return "$$formatted"
}

private fun Long.requestCountText(): String =
    "$this ${if (this == 1L) "request" else "requests"}"

/**
 * Caps badge counts above nine at "9+".
 */
internal fun Int.taskBadgeText(): String = if (this > 9) "9+" else toString()

private fun String.trimTrailingZero(): String = removeSuffix(".0")

/**
 * The first pattern drops zeros after the last non-zero fraction digit, keeping any unit suffix,
 * so "1.50k" becomes "1.5k". The second drops an all-zero fraction, so "2.0M" becomes "2M".
 */
private fun String.trimTrailingZeros(): String =
    replace(Regex("""(\.\d*?[1-9])0+(\D*)$"""), "$1$2").replace(Regex("""\.0+(\D*)$"""), "$1")

/**
 * Recognises four heading forms. For "Tools ·" or "Tools" the first line itself becomes the title,
 * and "Recent steps" is shown as "Tools". Text without any of these headings is returned as a
 * plain body.
 */
internal fun String.toAssistantMessageSections(): AssistantMessageSections {
    val (traceTitle, withoutTraceTitle) = when {
        startsWith("Tools \u00b7") || startsWith("Tools\n") -> lineSequence().first().trim() to
            lineSequence().drop(1).joinToString("\n")
        startsWith("Recent steps\n") -> "Tools" to removePrefix("Recent steps\n")
        startsWith("Steps\n") -> "Steps" to removePrefix("Steps\n")
        startsWith("Tool activity\n") -> "Tool activity" to removePrefix("Tool activity\n")
        else -> return AssistantMessageSections(
            toolActivity = null,
            body = this,
        )
    }
    val separator = withoutTraceTitle.indexOf("\n\n")
    // Without a blank line the whole remainder is treated as tool activity, and the body is empty.
    if (separator < 0) {
        return AssistantMessageSections(
            toolActivity = withoutTraceTitle.trim(),
            body = "",
            toolActivityTitle = traceTitle,
        )
    }
    // Only the first blank line splits, so blank lines inside the response stay in the body. A
    // blank trace becomes null.
    val trace = withoutTraceTitle.substring(0, separator).trim().takeIf { it.isNotBlank() }
    val response = withoutTraceTitle.substring(separator + 2).trimStart()
    return AssistantMessageSections(toolActivity = trace, body = response, toolActivityTitle = traceTitle)
}

/**
 * Blank lines never match. A suffix match in either direction counts, so "Running: ls" and "ls"
 * are treated as the same line.
 */
private fun String.isSameToolLine(other: String): Boolean {
    val a = normalizeToolLine()
    val b = other.normalizeToolLine()
    if (a.isBlank() || b.isBlank()) return false
    return a == b || a.endsWith(b) || b.endsWith(a)
}

/**
 * Collapses whitespace, strips leading and trailing spaces, dots, colons and ellipses, then
 * lowercases so that punctuation and case do not affect matching.
 */
private fun String.normalizeToolLine(): String =
    replace(Regex("""\s+"""), " ")
        .trim(*charArrayOf(' ', '.', ':', '…'))
        .lowercase(Locale.ROOT)

/**
 * The detail is flattened to one line and dropped when blank or when it repeats the label.
 * Anything over 180 characters becomes its first 177 characters plus "...". A tab separates the
 * label from the command.
 */
private fun RunProgressEvent.toStepLine(): String {
    val command = detail
        ?.replace('\n', ' ')
        ?.replace(Regex("""\s+"""), " ")
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.takeIf { !it.isSameToolLine(label) }
        ?.let { if (it.length > 180) "${it.take(177).trimEnd()}..." else it }
    return if (command == null) label else "$label\t$command"
}

private fun List<RunProgressEvent>.toolActivityHeading(): String {
    val callCount = count { it.type == "tool.call" }
    // When no event is a tool call, for example only status or error events, the heading counts
    // every event instead.
    val visibleCount = callCount.takeIf { it > 0 } ?: size
    return "Tools \u00b7 $visibleCount"
}

private fun RunProgressEvent.shouldShowInToolActivity(): Boolean =
    type == "tool.call" || type == "tool.error" || type == "tool.status"

/**
 * Works as a line-driven state machine. Paragraph lines are joined with spaces, while code keeps
 * raw lines with their indentation.
 */
internal fun String.toMarkdownBlocks(): List<MarkdownBlock> {
    val blocks = mutableListOf<MarkdownBlock>()
    val paragraph = mutableListOf<String>()
    val code = mutableListOf<String>()
    val table = mutableListOf<String>()
    var inCode = false

    fun flushParagraph() {
        if (paragraph.isNotEmpty()) {
            blocks += MarkdownBlock.Paragraph(paragraph.joinToString(" "))
            paragraph.clear()
        }
    }

    fun flushTable() {
        if (table.isNotEmpty()) {
            // A table that fails to parse falls back into the pending paragraph as trimmed lines.
            parseMarkdownTable(table)?.let { blocks += it }
                ?: paragraph.addAll(table.map { it.trim() })
            table.clear()
        }
    }

    val lines = lineSequence().toList()
    lines.forEachIndexed { index, rawLine ->
        val line = rawLine.trimEnd().trim()
        val nextLine = lines.getOrNull(index + 1)
        when {
            // The fence check runs before the inCode branch so a closing fence is recognised. Text
            // after the backticks, such as a language name, is ignored.
            line.startsWith("```") -> {
                if (inCode) {
                    blocks += MarkdownBlock.Code(code.joinToString("\n").trimEnd())
                    code.clear()
                    inCode = false
                } else {
                    flushParagraph()
                    flushTable()
                    inCode = true
                }
            }
            inCode -> code += rawLine
            line.isBlank() -> {
                flushTable()
                flushParagraph()
            }
            // A pipe line starts a table only when the next line is a separator row. Once a table
            // has started, any later pipe line continues it.
            line.isMarkdownTableLine() && (table.isNotEmpty() || nextLine?.trim()?.isMarkdownTableSeparator() == true) -> {
                flushParagraph()
                table += line
            }
            else -> {
                flushTable()
                val heading = when {
                    // Only one to three hashes followed by a space count as a heading. "#### x"
                    // stays paragraph text.
                    line.startsWith("# ") || line.startsWith("## ") || line.startsWith("### ") ->
                        line.trimStart(*charArrayOf('#')).trim()
                    else -> null
                }
                val bullet = line.removePrefix("- ").removePrefix("* ")
                // "1) step" and "1. step" both produce the marker "1.".
                val ordered = Regex("""(\d+)[.)]\s+(.+)""").matchEntire(line)
                when {
                    heading != null && heading.isNotBlank() -> {
                        flushParagraph()
                        blocks += MarkdownBlock.Heading(heading)
                    }
                    bullet != line && bullet.isNotBlank() -> {
                        flushParagraph()
                        blocks += MarkdownBlock.Bullet(marker = "•", text = bullet)
                    }
                    ordered != null -> {
                        flushParagraph()
                        blocks += MarkdownBlock.Bullet(
                            marker = "${ordered.groupValues[1]}.",
                            text = ordered.groupValues[2],
                        )
                    }
                    else -> paragraph += line
                }
            }
        }
    }
    // An unterminated fence still emits its collected lines as a code block.
    if (inCode && code.isNotEmpty()) blocks += MarkdownBlock.Code(code.joinToString("\n").trimEnd())
    flushTable()
    flushParagraph()
    // When nothing was produced, as with all-blank input or an empty fence, the original string is
    // returned as one paragraph.
    return blocks.ifEmpty { listOf(MarkdownBlock.Paragraph(this)) }
}

/**
 * A line that is only a bare URL is not treated as table content, even if it contains a pipe.
 */
private fun String.isMarkdownTableLine(): Boolean =
    count { it == '|' } >= 1 && !trim().matches(Regex("""https?://\S+"""))

/**
 * The first line supplies the headers and the second must be the separator. Rows with only blank
 * cells are dropped, and the rest are padded or cut to the header width.
 */
private fun parseMarkdownTable(lines: List<String>): MarkdownBlock.Table? {
    if (lines.size < 2 || !lines[1].isMarkdownTableSeparator()) return null
    val headers = lines[0].toMarkdownTableCells()
    if (headers.isEmpty()) return null
    val rows = lines.drop(2)
        .map { it.toMarkdownTableCells() }
        .filter { row -> row.any { it.isNotBlank() } }
        .map { row -> row.padTo(headers.size) }
    return MarkdownBlock.Table(headers = headers, rows = rows)
}

private fun String.isMarkdownTableSeparator(): Boolean {
    val cells = toMarkdownTableCells()
    if (cells.isEmpty()) return false
    // Every cell must be made only of dashes, with colons allowed for alignment, and have at least
    // three dashes. "|:---|---:|" passes, "|--|" fails, and an empty cell fails.
    return cells.all { cell ->
        val normalized = cell.replace(":", "")
        normalized.isNotEmpty() && normalized.all { it == '-' } && normalized.count { it == '-' } >= 3
    }
}

/**
 * Strips one outer pipe on each side, so "| a | b |" gives ["a", "b"]. A line without pipes gives
 * a single cell.
 */
private fun String.toMarkdownTableCells(): List<String> =
    trim()
        .removePrefix("|")
        .removeSuffix("|")
        .split(*charArrayOf('|'))
        .map { it.trim() }

private fun List<String>.padTo(width: Int): List<String> =
    when {
        size == width -> this
        size > width -> take(width)
        else -> this + List(width - size) { "" }
    }

/**
 * Scans left to right, handling links, bare URLs, bold and inline code. Inner text is appended as
 * is, without nested styling. Unmatched markers are emitted as literal characters.
 */
internal fun String.toBasicMarkdown(linkColor: Color): AnnotatedString = buildAnnotatedString {
    var index = 0
    while (index < this@toBasicMarkdown.length) {
        when {
            startsWith("[", index) -> {
                val labelEnd = indexOf("](", index + 1)
                val urlEnd = if (labelEnd >= 0) indexOf(')', labelEnd + 2) else -1
                // The label and the URL must both be non-empty. Otherwise the "[" is kept as text
                // and scanning continues after it.
                if (labelEnd > index + 1 && urlEnd > labelEnd + 2) {
                    val label = substring(index + 1, labelEnd)
                    val url = substring(labelEnd + 2, urlEnd)
                    pushStringAnnotation(MARKDOWN_URL_TAG, url)
                    pushStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
                    append(label)
                    pop()
                    pop()
                    index = urlEnd + 1
                } else {
                    append(this@toBasicMarkdown[index])
                    index += 1
                }
            }
            startsWith("https://", index) || startsWith("http://", index) -> {
                val rawEnd = indexOfAny(charArrayOf(' ', '\t', '\n', '\r', '<', '>', '"', '\''), index).takeIf { it >= 0 }
                    ?: this@toBasicMarkdown.length
                val rawUrl = substring(index, rawEnd)
                val url = rawUrl.trimUrlTail()
                val trailing = rawUrl.drop(url.length)
                pushStringAnnotation(MARKDOWN_URL_TAG, url)
                pushStyle(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
                append(url)
                pop()
                pop()
                append(trailing)
                index = rawEnd
            }
            startsWith("**", index) -> {
                val end = indexOf("**", index + 2)
                // An empty pair such as "****" is not styled. The first "*" is emitted literally.
                if (end > index + 2) {
                    pushStyle(SpanStyle(fontWeight = FontWeight.SemiBold))
                    append(substring(index + 2, end))
                    pop()
                    index = end + 2
                } else {
                    append(this@toBasicMarkdown[index])
                    index += 1
                }
            }
            this@toBasicMarkdown[index] == '`' -> {
                val end = indexOf('`', index + 1)
                if (end > index + 1) {
                    pushStyle(SpanStyle(fontFamily = FontFamily.Monospace))
                    append(substring(index + 1, end))
                    pop()
                    index = end + 1
                } else {
                    append(this@toBasicMarkdown[index])
                    index += 1
                }
            }
            else -> {
                append(this@toBasicMarkdown[index])
                index += 1
            }
        }
    }
}

/**
 * Collects markdown link targets first, then bare URLs, without duplicates in first-seen order,
 * and keeps at most max. A link's target also matches the bare-URL pattern, and the duplicate
 * check stops it appearing twice.
 */
internal fun String.extractMarkdownUrls(max: Int = 12): List<String> {
    val urls = mutableListOf<String>()
    Regex("""\[[^\]]+]\((https?://[^)\s]+)\)""").findAll(this).forEach { match ->
        val url = match.groupValues.getOrNull(1).orEmpty().trimUrlTail()
        if (url.isNotBlank() && url !in urls) urls += url
    }
    Regex("""https?://[^\s<>"']+""").findAll(this).forEach { match ->
        val url = match.value.trimUrlTail()
        if (url.isNotBlank() && url !in urls) urls += url
    }
    return urls.take(max)
}

private fun String.trimUrlTail(): String = trimEnd(*charArrayOf('.', ',', ';', ':', '!', '?', ')', ']', '"', '\''))
