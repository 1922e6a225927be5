package ai.dalravex.companion.runtime.local

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Resumes with the task's result or error; a cancelled task cancels the waiting coroutine.
 */
internal suspend fun <T> Task<T>.awaitTask(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { result -> continuation.resume(result) }
    addOnFailureListener { error -> continuation.resumeWithException(error) }
    addOnCanceledListener { continuation.cancel() }
}
/**
 * Keeps only "local path:" lines that name an image MIME type or extension; the path is the rest
 * of the line, trimmed.
 */
internal fun String.localImagePaths(): List<String> =
    lineSequence()
        .filter { line ->
            line.contains("local path:", ignoreCase = true) &&
                (line.contains("image/") || Regex("\\.(png|jpe?g|webp|bmp|gif)\\b", RegexOption.IGNORE_CASE).containsMatchIn(line))
        }
        .mapNotNull { line ->
            Regex("local path:\\s*(.+)", RegexOption.IGNORE_CASE)
                .find(line)
                ?.groupValues
                ?.getOrNull(1)
                ?.trim()
                ?.takeIf { path -> path.isNotBlank() }
        }
        .toList()
/**
 * Lines without "Path:" map to blank and are skipped; unlike localImagePaths, .gif is not
 * accepted.
 */
internal fun String.screenshotPath(): String? =
    lineSequence()
        .map { it.trim() }
        .map { it.substringAfter("Path:", "").trim() }
        .firstOrNull { it.isNotBlank() && Regex("\\.(png|jpe?g|webp|bmp)\\b", RegexOption.IGNORE_CASE).containsMatchIn(it) }
/**
 * Runs of tabs and spaces become one space, newlines stay, and the cut to limit happens after
 * trimming.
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
    val json = runCatching {
        if (command.startsWith("{") && command.endsWith("}")) JSONObject(command) else null
    }.getOrNull()
    // JSON with no non-blank query, q, text or target gives an empty target, not the raw text.
    val rawTarget = json?.let { body ->
        listOf("query", "q", "text", "target")
            .firstNotNullOfOrNull { key -> body.optString(key).trim().takeIf(String::isNotBlank) }
            .orEmpty()
    } ?: command
    // Generic phrases mean the whole screen, so they give an empty target.
    val target = rawTarget.takeUnless { it.isGenericOcrRequest() }.orEmpty()
    val mode = json?.optString("mode")?.lowercase().orEmpty()
    val full = if (json != null) {
        mode in setOf("full", "raw", "verbose") || json.optBoolean("full", false)
    } else {
        // Plain substring match, so "drawer" also turns full on.
        command.contains("full", ignoreCase = true) || command.contains("raw", ignoreCase = true)
    }
    return OcrReadRequest(target, full)
}
private fun String.isGenericOcrRequest(): Boolean {
    val normalized = lowercase().replace(Regex("\\s+"), " ").trim()
    return normalized in setOf("", "screen", "current screen", "screenshot", "current screenshot", "ocr", "read screen", "read the screen", "android screen ocr", "visible controls and labels", "界面", "屏幕", "当前屏幕", "截图", "当前截图")
}
