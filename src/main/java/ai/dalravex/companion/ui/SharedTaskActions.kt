package ai.dalravex.companion.ui

import ai.dalravex.companion.model.CompanionDestination
import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.ui.screens.ShareTaskRequest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.content.IntentCompat
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope

/**
 * Shared files are copied here, under the workspace, because the sending app's read grant ends
 * with the share while the runtime reads the file later, by its local path.
 */
private const val SHARED_ATTACHMENTS_DIR = "workspace/shared"

/**
 * A share becomes a task in a new chat of its own. An auto-submitted request goes through the
 * Tasks screen's auto-submit (text, display text and a new token); otherwise its prompt waits in
 * the draft. Either way the attachments are put in the composer, which is where auto-submit takes
 * them from, and the handled share is dropped.
 */
internal fun startSharedTask(
    activeBackendKey: String,
    activeSessionIdsByBackend: MutableState<Map<String, String>>,
    taskDraftsByBackend: MutableState<Map<String, String>>,
    taskInstructionPrefixesByBackend: MutableState<Map<String, String>>,
    taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
    taskAutoSubmitText: MutableState<String?>,
    taskAutoSubmitDisplayText: MutableState<String?>,
    taskAutoSubmitToken: MutableLongState,
    pendingShare: MutableState<IncomingShare?>,
    showChatRecentListByBackend: MutableState<Map<String, Boolean>>,
    destination: MutableState<CompanionDestination>,
    activeRuntimeClient: RuntimeClient,
    scope: CoroutineScope,
    isLoadingRuns: MutableState<Boolean>,
    showChatRecentList: Boolean,
    activeSessionId: String,
    recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    recentRunMessagesByBackend: MutableState<Map<String, String>>,
    sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    lastSeenSessionActivityEntries: MutableState<List<String>>,
    hasInitializedChatReadState: MutableState<Boolean>,
    request: ShareTaskRequest,
) {
    startNewChat(
        activeBackendKey = activeBackendKey,
        activeSessionIdsByBackend = activeSessionIdsByBackend,
        taskDraftsByBackend = taskDraftsByBackend,
        taskInstructionPrefixesByBackend = taskInstructionPrefixesByBackend,
        taskAttachmentsByBackend = taskAttachmentsByBackend,
        showChatRecentListByBackend = showChatRecentListByBackend,
        destination = destination,
        activeRuntimeClient = activeRuntimeClient,
        scope = scope,
        isLoadingRuns = isLoadingRuns,
        showChatRecentList = showChatRecentList,
        activeSessionId = activeSessionId,
        recentRunsByBackend = recentRunsByBackend,
        recentRunMessagesByBackend = recentRunMessagesByBackend,
        sessionEntries = sessionEntries,
        lastSeenSessionActivityEntries = lastSeenSessionActivityEntries,
        hasInitializedChatReadState = hasInitializedChatReadState,
    )
    setTaskAttachments(activeBackendKey, taskAttachmentsByBackend, request.attachments)
    if (request.autoSubmit) {
        taskAutoSubmitText.value = request.submitText
        taskAutoSubmitDisplayText.value = request.displayText
        // The Tasks screen submits once per token value, so each request needs a new one.
        taskAutoSubmitToken.longValue = taskAutoSubmitToken.longValue + 1
    } else {
        setTaskDraft(activeBackendKey, taskDraftsByBackend, taskInstructionPrefixesByBackend, request.submitText)
    }
    pendingShare.value = null
}

/**
 * Opens the chat session a skill run belongs to. The run is being looked at, so it no longer
 * waits for a completion alert. A run whose session is unknown, in the summary and in the loaded
 * runs, can't be placed in a chat; the recent chats list opens instead.
 */
internal fun openSkillRun(
    activeBackendKey: String,
    pendingTaskNotificationRunIds: MutableState<List<String>>,
    activeSessionIdsByBackend: MutableState<Map<String, String>>,
    taskDraftsByBackend: MutableState<Map<String, String>>,
    taskAttachmentsByBackend: MutableState<Map<String, List<IntentAttachment>>>,
    showChatRecentListByBackend: MutableState<Map<String, Boolean>>,
    recentRunsByBackend: MutableState<Map<String, List<RunStatusResult>>>,
    lastSeenSessionActivityEntries: MutableState<List<String>>,
    hasInitializedChatReadState: MutableState<Boolean>,
    sessionEntries: MutableState<Map<String, List<TaskSessionEntry>>>,
    destination: MutableState<CompanionDestination>,
    summary: SkillRunSummary,
) {
    pendingTaskNotificationRunIds.value = pendingTaskNotificationRunIds.value.withoutPendingTaskNotification(summary.runId)
    val recentRuns = recentRunsByBackend.value[activeBackendKey].orEmpty()
    val sessionId = summary.sessionId?.takeIf { it.isNotBlank() }
        ?: recentRuns.firstOrNull { it.runId == summary.runId }?.sessionId?.takeIf { it.isNotBlank() }
    if (sessionId == null) {
        showChatRecentListByBackend.value = showChatRecentListByBackend.value + (activeBackendKey to true)
        destination.value = CompanionDestination.Tasks
        return
    }
    openSession(
        activeBackendKey = activeBackendKey,
        activeSessionIdsByBackend = activeSessionIdsByBackend,
        taskDraftsByBackend = taskDraftsByBackend,
        taskAttachmentsByBackend = taskAttachmentsByBackend,
        showChatRecentListByBackend = showChatRecentListByBackend,
        recentRunsByBackend = recentRunsByBackend,
        lastSeenSessionActivityEntries = lastSeenSessionActivityEntries,
        hasInitializedChatReadState = hasInitializedChatReadState,
        sessionEntries = sessionEntries,
        destination = destination,
        sessionId = sessionId,
        runs = recentRuns.filter { it.sessionId == sessionId },
    )
}

/**
 * Reads an ACTION_SEND or ACTION_SEND_MULTIPLE share: the subject and text, joined by a blank line,
 * and each EXTRA_STREAM copied into the app's files. A stream that can't be read is left out; a
 * share left with nothing, or another action, gives null.
 */
fun parseIncomingShare(context: Context, intent: Intent): IncomingShare? {
    val uris = when (intent.action) {
        Intent.ACTION_SEND ->
            listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        Intent.ACTION_SEND_MULTIPLE ->
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
        else -> return null
    }
    // A link shared from a browser often repeats its title as the subject, so a repeat is kept once.
    val text = listOfNotNull(
        intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT)?.toString(),
        intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString(),
    ).map { it.trim() }.filter { it.isNotBlank() }.distinct().joinToString("\n\n")
    val attachments = uris.mapNotNull { copySharedStream(context, it, intent.type) }
    return IncomingShare(text = text, attachments = attachments).takeUnless { it.isEmpty }
}

/**
 * The mime type comes from the provider, else from the share's type when that names one type,
 * else from the file extension. The size is what was copied.
 */
private fun copySharedStream(context: Context, uri: Uri, shareType: String?): IntentAttachment? = runCatching {
    val resolver = context.contentResolver
    val displayName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?.takeIf { it.isNotBlank() }
        ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
        ?: "Shared file"
    val mimeType = resolver.getType(uri)
        ?: shareType?.takeUnless { '*' in it }
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(displayName.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"
    val id = "share-${UUID.randomUUID()}"
    val dir = File(context.filesDir, SHARED_ATTACHMENTS_DIR).apply { mkdirs() }
    val target = File(dir, "$id-${displayName.replace(Regex("[^A-Za-z0-9._-]"), "_")}")
    val input = resolver.openInputStream(uri) ?: return@runCatching null
    input.use { source -> target.outputStream().use { source.copyTo(it) } }
    IntentAttachment(
        id = id,
        type = if (mimeType.startsWith("image/")) "image" else "file",
        mimeType = mimeType,
        displayName = displayName,
        sizeBytes = target.length(),
        localPath = target.absolutePath,
    )
}.getOrNull()

/**
 * Reads the dalravex://task?runId=..&backend=.. link a task notification opens. The backend may
 * be missing; a link without a run id gives null.
 */
fun parseTaskNotificationTarget(intent: Intent): TaskNotificationTarget? {
    val uri = intent.data ?: return null
    if (uri.scheme != "dalravex" || uri.host != "task") return null
    val runId = uri.getQueryParameter("runId")?.takeIf { it.isNotBlank() } ?: return null
    return TaskNotificationTarget(runId = runId, backendKey = uri.getQueryParameter("backend").orEmpty())
}
