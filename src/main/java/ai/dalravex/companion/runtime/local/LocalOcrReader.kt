/*
 * Runs on-device ML Kit Latin text recognition on a local image file and turns the result into a
 * Markdown-style text report. There are three entry points, each resolving an image path in a
 * different way: from shared source text, from a given demo frame path, or from a screenshot
 * summary returned by a caller-supplied capture function. All three funnel into readImagePath,
 * which loads the file, awaits the recognizer Task through awaitTask and formats the result with
 * toOcrSummary. When a query is present, ocrMatches searches blocks, lines and words and reports
 * each hit's box and center. Image load and recognition failures come back as message strings, not
 * exceptions.
 */
package ai.dalravex.companion.runtime.local

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

class LocalOcrReader(
    private val context: Context
) {
    /**
     * Created on the first OCR call and then reused by every later call on this instance.
     */
    private val recognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    suspend fun readFirstImageFromSource(sourceText: String): String {
        // Only the first path found is read; any further images in the source text are ignored.
        val imagePath = sourceText.localImagePaths().firstOrNull()
            ?: return "No local image attachment was found for OCR. Share an image or screenshot into DalraVex first."
        return readImagePath(imagePath, sourceLabel = "Image")
    }

    suspend fun readDemoFrame(imagePath: String): String {
        return readImagePath(imagePath, sourceLabel = "Recorded demo frame")
    }

    suspend fun readCurrentScreen(query: String = "", captureScreenshot: suspend () -> String): String {
        val request = query.toOcrReadRequest()
        // The query is parsed before capture, so a malformed request never delays the screenshot.
        val screenshotSummary = captureScreenshot()
        // Falls back to a "Path:" line in the summary; if both lookups fail, the summary is echoed
        // back so the caller can see what capture produced.
        val imagePath = screenshotSummary.localImagePaths().firstOrNull() ?: screenshotSummary.screenshotPath()
            ?: return "No live screenshot image path was available for OCR.\n\n$screenshotSummary"
        val ocr = readImagePath(
            imagePath = imagePath,
            sourceLabel = "Current screen",
            matchQuery = request.query,
            fullOutput = request.fullOutput
        )
        return buildString {
            appendLine("# Current Screen OCR")
            appendLine()
            appendLine(screenshotSummary.trim())
            appendLine()
            appendLine(ocr)
            appendLine()
            append("Hint: use `android_visual_tap` for visible text targets when the Accessibility tree does not expose usable elements; use raw coordinates only when the visual target is already exact.")
        }.trim()
    }

    private suspend fun readImagePath(
        imagePath: String,
        sourceLabel: String,
        matchQuery: String = "",
        fullOutput: Boolean = false
    ): String {
        val file = File(imagePath)
        // Rejects missing paths and directories up front, so they get a clear message instead of a
        // loader exception.
        if (!file.exists() || !file.isFile) return "OCR image file is not available: $imagePath"
        val image = try {
            InputImage.fromFilePath(context, Uri.fromFile(file))
        } catch (error: Throwable) {
            return "Unable to load image for OCR: ${error.message ?: error.javaClass.simpleName}"
        }
        val text = try {
            // Suspends until the Task finishes; a Task failure surfaces here as the thrown
            // exception.
            recognizer.process(image).awaitTask()
        } catch (error: Throwable) {
            return "ML Kit OCR failed: ${error.message ?: error.javaClass.simpleName}"
        }
        return text.toOcrSummary(
            sourceLabel = sourceLabel,
            fileName = file.name,
            matchQuery = matchQuery,
            fullOutput = fullOutput
        )
    }

    private fun Text.toOcrSummary(
        sourceLabel: String,
        fileName: String,
        matchQuery: String = "",
        fullOutput: Boolean = false
    ): String {
        val fullText = text.trim()
        // A blank result returns early, so query mode is never entered for an image with no text.
        if (fullText.isBlank()) return "ML Kit OCR found no readable text in $fileName."

        val normalizedQuery = matchQuery.trim()
        // fullOutput wins over a query, so fullOutput=true with query "OK" still lists up to 32
        // blocks.
        val blockLimit = when {
            fullOutput -> 32
            normalizedQuery.isNotBlank() -> 12
            else -> 18
        }
        // Each block becomes one line with whitespace runs collapsed, plus its Rect as "left top
        // right bottom" when a box exists.
        val blocks = textBlocks.take(blockLimit)
            .joinToString("\n") { block ->
                val box = block.boundingBox?.flattenToString()?.let { " [$it]" } ?: ""
                "- ${block.text.replace(Regex("\\s+"), " ").trim()}$box"
            }

        return buildString {
            appendLine("# OCR Result")
            appendLine()
            appendLine("Source: $sourceLabel")
            appendLine("Image: $fileName")
            appendLine()
            if (normalizedQuery.isNotBlank()) {
                append("Mode: query\nQuery matches for `$normalizedQuery`:\n")
                // The explicit label is needed because inside buildString plain this is the
                // StringBuilder; at most 12 deduplicated hits are kept.
                val matches = ocrMatches(this@toOcrSummary, normalizedQuery)
                    .take(12)
                if (matches.isEmpty()) {
                    append("- No OCR block, line, or word matched this query.")
                    // With no hits, the compact block listing is shown as context instead.
                    if (blocks.isNotBlank()) {
                        appendLine()
                        appendLine()
                        append("Nearby OCR blocks:\n")
                        append(blocks)
                    }
                } else {
                    for (match in matches) {
                        append("- ")
                        append(match.kind)
                        append(" \"")
                        // Each match text is shown with collapsed whitespace and capped at 140
                        // characters.
                        append(match.text.replace(Regex("\\s+"), " ").takeForOcr(140))
                        append("\" box=")
                        append(match.bounds.flattenToString())
                        append(" center=(")
                        // The center is the integer midpoint of the box; for example, box 100 200
                        // 300 260 gives center=(200,230).
                        append(match.bounds.centerX())
                        append(',')
                        append(match.bounds.centerY())
                        appendLine(")")
                    }
                    append("\nHint: use `android_visual_tap` with the same query when the Accessibility tree does not expose the target.")
                }
            } else {
                appendLine("Mode: ${if (fullOutput) "full" else "compact"}")
                appendLine("Text:")
                // The text is capped at 8000 characters in full mode and 3000 in compact mode.
                appendLine(fullText.takeForOcr(if (fullOutput) 8000 else 3000))
                if (blocks.isNotBlank()) {
                    appendLine()
                    appendLine("Blocks:")
                    append(blocks)
                }
            }
        }.trim()
    }

    /**
     * Case-insensitive substring match using Locale.ROOT, so lowercasing does not vary with device
     * locale. Items without a bounding box are skipped because the report needs coordinates.
     * Results come in order: each block, then its lines, then each line's words.
     */
    private fun ocrMatches(text: Text, query: String): List<OcrTextMatch> {
        val needle = query.lowercase(Locale.ROOT)
        val matches = mutableListOf<OcrTextMatch>()
        for (block in text.textBlocks) {
            val blockBounds = block.boundingBox
            if (blockBounds != null && block.text.lowercase(Locale.ROOT).contains(needle)) {
                matches += OcrTextMatch("block", block.text, blockBounds)
            }
            for (line in block.lines) {
                val lineBounds = line.boundingBox
                if (lineBounds != null && line.text.lowercase(Locale.ROOT).contains(needle)) {
                    matches += OcrTextMatch("line", line.text, lineBounds)
                }
                for (element in line.elements) {
                    val elementBounds = element.boundingBox
                    if (elementBounds != null && element.text.lowercase(Locale.ROOT).contains(needle)) {
                        matches += OcrTextMatch("word", element.text, elementBounds)
                    }
                }
            }
        }
        // The key includes kind, so a block and its single line with identical text and box both
        // survive; only exact repeats are dropped.
        return matches.distinctBy { "${it.kind}:${it.bounds.flattenToString()}:${it.text}" }
    }
}

/**
 * Bridges a Play services Task to a coroutine; a cancelled Task cancels the waiting coroutine.
 */
internal suspend fun <T> Task<T>.awaitTask(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { result -> continuation.resume(result) }
    addOnFailureListener { error -> continuation.resumeWithException(error) }
    addOnCanceledListener { continuation.cancel() }
}
/**
 * Uses the text after the first "Path:" on each line and returns the first that names an image
 * file, e.g. "Path: /sdcard/shot.png" gives "/sdcard/shot.png". Lines without "Path:" map to blank
 * and are skipped.
 */
internal fun String.screenshotPath(): String? =
    lineSequence()
        .map { it.trim() }
        .map { it.substringAfter("Path:", "").trim() }
        .firstOrNull { it.isNotBlank() && Regex("\\.(png|jpe?g|webp|bmp)\\b", RegexOption.IGNORE_CASE).containsMatchIn(it) }
/**
 * Collapses runs of tabs and spaces to one space but keeps newlines, trims each line's end, then
 * cuts to limit characters.
 */
internal fun String.takeForOcr(limit: Int = 8_000): String =
    replace(Regex("[\\t ]+"), " ")
        .lineSequence()
        .map { line -> line.trimEnd() }
        .joinToString("\n")
        .trim()
        .take(limit)
// Accepts either a JSON object ({"query": ..., "mode": ...}) or plain text.
internal fun String.toOcrReadRequest(): OcrReadRequest {
    val command = trim()
    // Parsing is attempted only when the text is wrapped in braces; any parse error yields null,
    // and the input is then treated as plain text.
    val json = runCatching {
        if (command.startsWith("{") && command.endsWith("}")) JSONObject(command) else null
    }.getOrNull()
    // Takes the first non-blank value among the listed keys. A JSON body with none of them gives
    // an empty target, not the raw command, so {"mode":"full"} means no query with full output.
    val rawTarget = json?.let { body ->
        listOf("query", "q", "text", "target")
            .firstNotNullOfOrNull { key -> body.optString(key).trim().takeIf(String::isNotBlank) }
            .orEmpty()
    } ?: command
    // Generic phrases become an empty target, which selects compact or full mode instead of query
    // mode.
    val target = rawTarget.takeUnless { it.isGenericOcrRequest() }.orEmpty()
    val mode = json?.optString("mode")?.lowercase().orEmpty()
    val full = if (json != null) {
        mode in setOf("full", "raw", "verbose") || json.optBoolean("full", false)
    } else {
        // Plain text stays the query as well, so "read raw" searches for "read raw" with
        // fullOutput set and the 32-block limit.
        command.contains("full", ignoreCase = true) || command.contains("raw", ignoreCase = true)
    }
    return OcrReadRequest(target, full)
}
private fun String.isGenericOcrRequest(): Boolean {
    // Lowercases, collapses whitespace and trims before an exact set lookup, so "Read  The Screen"
    // matches "read the screen".
    val normalized = lowercase().replace(Regex("\\s+"), " ").trim()
    return normalized in setOf("", "screen", "current screen", "screenshot", "current screenshot", "ocr", "read screen", "read the screen", "android screen ocr", "visible controls and labels", "界面", "屏幕", "当前屏幕", "截图", "当前截图")
}
