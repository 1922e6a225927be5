/*
 * Talks to the companion runtime server over HTTP and turns its replies into the RuntimeClient
 * result types. Each network method builds an OkHttp request to either a core path under /v1 or an
 * extension path under /v1/extensions/<namespace>. It runs the blocking call on Dispatchers.IO,
 * reads the body as text, parses it with asJsonOrNull and maps fields through the optional* and
 * to* helpers. Three OkHttp clients share the work: the injected one for ordinary calls, a
 * short-timeout copy for health checks and a long-timeout copy for commands and terminal work.
 * Most methods catch exceptions with runCatching and return a failure result instead, but
 * submitIntent and its attachment uploads let them propagate.
 */
package ai.dalravex.companion.runtime.http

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
import ai.dalravex.companion.runtime.RunStatusResult
import ai.dalravex.companion.runtime.RuntimeClient
import ai.dalravex.companion.runtime.RuntimeCommandResult
import ai.dalravex.companion.runtime.RuntimeHealth
import ai.dalravex.companion.runtime.RuntimeHealthCheck
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.runtime.RuntimeLogResult
import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillImportRecord
import ai.dalravex.companion.runtime.SkillPreviewPlan
import ai.dalravex.companion.runtime.SkillRisk
import ai.dalravex.companion.runtime.SkillRouteResult
import ai.dalravex.companion.runtime.SkillRunStatus
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillShareResult
import ai.dalravex.companion.runtime.SkillStatus
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.TerminalCommandResult
import ai.dalravex.companion.runtime.TerminalSessionResult
import ai.dalravex.companion.runtime.toDetail
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The base URL and OkHttpClient can be injected. The two derived clients below are built with
 * newBuilder, so they share the injected client's connection pool and settings and differ only in
 * the timeouts they override.
 */
class HttpRuntimeClient(
    baseUrl: String = "http://127.0.0.1:8765",
    private val client: OkHttpClient = defaultHttpClient(),
) : RuntimeClient {
    private val baseUrl = baseUrl.trim().trimEnd('/').ifBlank { "http://127.0.0.1:8765" }
    /**
     * Content type for every JSON request body. Bodyless POSTs (postCommand, shareSkill,
     * resetTerminalSession) send an empty byte array with no media type instead.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Used only by checkHealth. Connect and read each wait 2 seconds and the whole call is capped
     * at 3 seconds, so an unreachable or hung server produces a Disconnected result within about
     * that time.
     */
    private val healthClient = client.newBuilder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.SECONDS)
        .build()
    /**
     * Used by postCommand, runTerminalCommand and sendTerminalInput. Reads may wait 120 seconds
     * and the whole call 130 seconds. The connect timeout is inherited from the injected client,
     * so an unreachable server still fails on that limit.
     */
    private val commandClient = client.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(130, TimeUnit.SECONDS)
        .build()

    /**
     * Full URL for a core endpoint. path must start with "/" and may carry a query string; for
     * example coreUrl("/runs?limit=100") gives "<baseUrl>/v1/runs?limit=100".
     */
    private fun coreUrl(path: String): String = "$baseUrl/v1$path"

    /**
     * Host-less form of a core path. v1ProtocolMismatchMessage searches the error body for this
     * string, and postCommand and deleteCommand take it and prepend baseUrl themselves.
     */
    private fun corePath(path: String): String = "/v1$path"

    /**
     * Full URL for an extension endpoint: extensionUrl("nostr", "/status") gives
     * "<baseUrl>/v1/extensions/nostr/status". The namespace is inserted as given.
     */
    private fun extensionUrl(namespace: String, path: String): String =
        "$baseUrl/v1/extensions/$namespace$path"

    /**
     * Host-less counterpart of extensionUrl. It is used for protocol-mismatch matching and for
     * extension endpoints called through postCommand.
     */
    private fun extensionPath(namespace: String, path: String): String =
        "/v1/extensions/$namespace$path"

    /**
     * Decides whether a failed reply means the server lacks the v1 routes. It returns an upgrade
     * message only for a 404 whose body both reads like a routing miss and mentions the requested
     * path or "/v1"; otherwise it returns null and the caller uses its own HTTP error text.
     * Example: a 404 with "No route for GET /v1/health" for path "/v1/health" yields the message.
     * A 404 with "skill not found" yields null, because the body names neither the path nor "/v1".
     */
    private fun v1ProtocolMismatchMessage(
        responseCode: Int,
        body: String,
        path: String,
    ): String? {
        // Any other status, including other 4xx and 5xx codes, is never treated as a protocol
        // mismatch.
        if (responseCode != 404) return null
        // Both strings are lowercased, so "Not Found" and "/V1/Health" still match.
        val normalizedBody = body.lowercase()
        val normalizedPath = path.lowercase()
        // Either phrase counts. A resource 404 such as "user not found" also passes this test,
        // which is why the path test below is required as well.
        val routeNotFound = normalizedBody.contains("no route") ||
            normalizedBody.contains("not found")
        // Any mention of "/v1" is enough, even when the body names a different v1 path than the
        // one requested.
        val mentionsRequestedPath = normalizedBody.contains(normalizedPath) ||
            normalizedBody.contains("/v1")
        return if (routeNotFound && mentionsRequestedPath) {
            "Companion server is reachable, but it does not support the v1 runtime protocol. " +
                "Run Runtime Setup again to update the Termux backend."
        } else {
            null
        }
    }

    /**
     * Probes GET /v1/health with healthClient. A non-2xx status returns Disconnected with one
     * Offline "companion_http" check carrying the error text. A thrown exception such as a refused
     * connection or timeout does the same, with texts from userMessage. A 2xx reply is Connected
     * even when the body is not JSON; the message then falls back to "Runtime responded.", while
     * checks and capabilities are still built from the null json. The message prefers the body's
     * message field, then its status field.
     */
    override suspend fun checkHealth(): RuntimeHealth = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(coreUrl("/health"))
            .get()
            .build()
        runCatching {
            // use closes the response after the body is read. The early return below leaves both
            // use and runCatching, which are inline, and exits withContext directly.
            healthClient.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    val errorMessage = v1ProtocolMismatchMessage(
                        responseCode = response.code,
                        body = body,
                        path = corePath("/health"),
                    ) ?: "Health check failed with HTTP ${response.code}."
                    // The failure is returned as a value rather than thrown, so the getOrElse
                    // fallback below only handles exceptions.
                    return@withContext RuntimeHealth(
                        status = RuntimeConnectionStatus.Disconnected,
                        message = errorMessage,
                        checks = listOf(
                            RuntimeHealthCheck(
                                id = "companion_http",
                                label = "Companion",
                                state = RuntimeHealthCheckState.Offline,
                                detail = errorMessage,
                            ),
                        ),
                    )
                }
                // json may be null, so every field below is read null-safely.
                val json = body.asJsonOrNull()
                // Checks are computed once and then passed into toRuntimeCapabilities, so
                // capabilities are derived from the same list that is reported.
                val checks = json.toHealthChecks(baseUrl)
                // stage is read from the top level first and otherwise from a nested "runtime"
                // object, so either reply shape fills it.
                RuntimeHealth(
                    status = RuntimeConnectionStatus.Connected,
                    message = json?.optionalText("message") ?: json?.optionalText("status") ?: "Runtime responded.",
                    version = json?.optionalText("version"),
                    stage = json?.optionalText("stage") ?: json?.optJSONObject("runtime")?.optionalText("stage"),
                    checks = checks,
                    capabilities = json.toRuntimeCapabilities(checks),
                )
            }
        }.getOrElse { error ->
            val message = error.userMessage("Unable to reach runtime")
            // On the exception path, the summary message and the check detail come from the same
            // exception but are built with different labels.
            RuntimeHealth(
                status = RuntimeConnectionStatus.Disconnected,
                message = message,
                checks = listOf(
                    RuntimeHealthCheck(
                        id = "companion_http",
                        label = "Companion",
                        state = RuntimeHealthCheckState.Offline,
                        detail = error.userMessage("Not reachable"),
                    ),
                ),
            )
        }
    }

    /**
     * Lifecycle commands go through postCommand, so they use commandClient's 130-second call limit
     * and success depends only on the HTTP status. The given text becomes the message only when a
     * 2xx reply has a blank body.
     */
    override suspend fun startRuntime(): RuntimeCommandResult =
        postCommand(corePath("/runtime/start"), "Runtime start command was sent.")

    /**
     * Same flow as startRuntime, against /v1/runtime/restart.
     */
    override suspend fun restartRuntime(): RuntimeCommandResult =
        postCommand(corePath("/runtime/restart"), "Runtime restart command was sent.")

    /**
     * Same flow as startRuntime, against /v1/runtime/stop.
     */
    override suspend fun stopRuntime(): RuntimeCommandResult =
        postCommand(corePath("/runtime/stop"), "Runtime stop command was sent.")

    /**
     * Fetches the runtime log with the base client and asks the server for at most 64000 bytes.
     * Missing fields default to empty text, size 0 and false flags. A thrown exception yields
     * success = false with only a message.
     */
    override suspend fun getRuntimeLog(): RuntimeLogResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(coreUrl("/runtime/log?maxBytes=64000"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                val json = body.asJsonOrNull()
                // A 2xx body that is not JSON becomes the message itself, while text stays empty
                // because json is null.
                val message = json?.optionalText("message") ?: body.ifBlank { "Runtime log response was empty." }
                // The path passed here omits the maxBytes query, so the body is searched for
                // "/v1/runtime/log" only. On failure this text replaces the server's own message.
                val errorMessage = v1ProtocolMismatchMessage(
                    responseCode = response.code,
                    body = body,
                    path = corePath("/runtime/log"),
                ) ?: "Runtime log failed with HTTP ${response.code}."
                // success needs a 2xx status and, when the body is JSON, a "success" flag that
                // defaults to true on 2xx. Traces: 200 with {"success":false} gives false; 200
                // with plain text gives true; 500 gives false whatever the body says.
                RuntimeLogResult(
                    success = response.isSuccessful && (json?.optBoolean("success", response.isSuccessful) ?: true),
                    message = if (response.isSuccessful) message else errorMessage,
                    text = json?.optString("text").orEmpty(),
                    path = json?.optionalText("path"),
                    exists = json?.optBoolean("exists", false) ?: false,
                    size = json?.optionalLong("size") ?: 0L,
                    truncated = json?.optBoolean("truncated", false) ?: false,
                    updatedAt = json?.optionalLong("updatedAt"),
                )
            }
        }.getOrElse { error ->
            RuntimeLogResult(
                success = false,
                message = error.userMessage("Unable to load runtime log"),
            )
        }
    }

    /**
     * Uploads any attachments the server does not have yet, then posts the intent with the
     * resulting server references. Nothing is caught here: an upload IOException, a malformed
     * mimeType or a network error propagates to the caller. No intent is posted once an upload
     * fails, though earlier attachments in the list may already be on the server. deviceId is
     * always "android".
     */
    override suspend fun submitIntent(
        text: String,
        sessionId: String,
        attachments: List<IntentAttachment>,
    ): IntentSubmitResult = withContext(Dispatchers.IO) {
        // Uploads run one after another in list order. Each result replaces its input, so the body
        // below carries the references the server assigned.
        val uploadedAttachments = attachments.map { attachment -> uploadAttachmentIfNeeded(attachment) }
        val body = JSONObject()
            .put("text", text)
            .put("sessionId", sessionId)
            .put("deviceId", "android")
            .put(
                "attachments",
                JSONArray().apply {
                    // org.json drops a key whose put value is null, so an attachment without
                    // serverId or serverPath is sent without that field rather than with a JSON
                    // null.
                    uploadedAttachments.forEach { attachment ->
                        put(
                            JSONObject()
                                .put("id", attachment.id)
                                .put("type", attachment.type)
                                .put("displayName", attachment.displayName)
                                .put("mimeType", attachment.mimeType)
                                .put("sizeBytes", attachment.sizeBytes)
                                .put("serverId", attachment.serverId)
                                .put("serverPath", attachment.serverPath),
                        )
                    }
                },
            )

        // The request goes out on the base client, so it is bound by the injected client's
        // timeouts, not commandClient's.
        val request = Request.Builder()
            .url(coreUrl("/intent"))
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()

        // Unlike most methods here, an exception thrown by this call is not caught.
        client.newCall(request).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            val json = responseText.asJsonOrNull()
            // The success rule matches getRuntimeLog: a 2xx status plus a JSON "success" flag that
            // defaults to true.
            val ok = response.isSuccessful && (json?.optBoolean("success", response.isSuccessful) ?: true)
            // A reply with no JSON message falls back to the whole body text, or to a placeholder
            // when the body is blank.
            val message = json?.optionalText("message") ?: if (responseText.isBlank()) "No response body." else responseText
            // On failure the server's message is kept, unless the 404 looks like a missing v1
            // route; in that case the upgrade text replaces it.
            val errorMessage = v1ProtocolMismatchMessage(
                responseCode = response.code,
                body = responseText,
                path = corePath("/intent"),
            ) ?: message
            // runId and sessionId come only from the reply, and they are null when the server
            // omits them, including on failure.
            IntentSubmitResult(
                success = ok,
                message = if (ok) message else errorMessage,
                runId = json?.optionalText("runId"),
                sessionId = json?.optionalText("sessionId"),
            )
        }
    }

    /**
     * Makes sure the server holds the attachment's file and returns a copy that references it.
     * Otherwise the local file is posted raw to /v1/attachments, with its name, id and type in
     * headers. A missing localPath, a missing file or a failed reply throws IOException, which
     * submitIntent lets propagate.
     */
    private fun uploadAttachmentIfNeeded(attachment: IntentAttachment): IntentAttachment {
        // Either a serverPath or a serverId alone is enough to skip the upload.
        if (!attachment.serverPath.isNullOrBlank()) return attachment
        if (!attachment.serverId.isNullOrBlank()) return attachment
        val localPath = attachment.localPath
            ?: throw java.io.IOException("Attachment ${attachment.displayName} is missing a local file.")
        val sourceFile = File(localPath)
        // Checked before the request is built so the error message names the attachment.
        if (!sourceFile.exists()) {
            throw java.io.IOException("Attachment ${attachment.displayName} is no longer available.")
        }
        // The display name may hold non-ASCII letters, which header() rejects, so it is added
        // unchecked and sent as UTF-8. toMediaType() rejects a malformed mimeType with an
        // IllegalArgumentException, which submitIntent does not catch.
        val request = Request.Builder()
            .url(coreUrl("/attachments"))
            .headers(Headers.Builder().addUnsafeNonAscii("X-DalraVex-Filename", attachment.displayName).build())
            .header("X-DalraVex-Attachment-Id", attachment.id)
            .header("X-DalraVex-Attachment-Type", attachment.type)
            .post(sourceFile.asRequestBody(attachment.mimeType.toMediaType()))
            .build()
        // The file is streamed from disk as the request body on the base client.
        client.newCall(request).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            val json = responseText.asJsonOrNull()
            // Same rule as the other calls: a 2xx status and, for JSON bodies, a "success" flag
            // that defaults to true.
            val ok = response.isSuccessful && (json?.optBoolean("success", response.isSuccessful) ?: true)
            // The exception text prefers the server's JSON message, then the raw body, then the
            // HTTP code.
            if (!ok) {
                throw java.io.IOException(
                    json?.optionalText("message")
                        ?: responseText.ifBlank { "Attachment upload failed with HTTP ${response.code}." },
                )
            }
            // Each field tries its key names in order and keeps the local value where none is
            // present. Example: a 2xx reply with an empty body returns a copy whose serverId
            // equals its own id, with serverPath and downloadUrl null and sizeBytes unchanged.
            return attachment.copy(
                serverId = json?.optionalText("serverId") ?: json?.optionalText("id") ?: attachment.id,
                serverPath = json?.optionalText("path") ?: json?.optionalText("serverPath"),
                downloadUrl = json?.optionalText("downloadUrl") ?: json?.optionalText("download_url"),
                sizeBytes = json?.optionalLong("sizeBytes") ?: json?.optionalLong("size") ?: attachment.sizeBytes,
            )
        }
    }

    /**
     * Polls one run with the base client, passing the run id through encodePathSegment. All fields
     * are read from the JSON whether or not the status is 2xx. A thrown exception yields success =
     * false, state Unknown and the requested run id.
     */
    override suspend fun getRunStatus(runId: String): RunStatusResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(coreUrl("/runs/${runId.encodePathSegment()}"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                val json = body.asJsonOrNull()
                val state = json?.optionalText("state").toRunState()
                val resultText = json?.optionalText("result")
                // The message prefers the JSON message, then the result text, then the raw body,
                // then "No response body.". Failures prefix it with the HTTP code: a 404 with
                // {"message":"gone"} gives "Run status failed with HTTP 404: gone".
                val message = json?.optionalText("message") ?: resultText ?: body.ifBlank { "No response body." }
                // runId falls back to the requested id when the reply has none.
                RunStatusResult(
                    success = response.isSuccessful && (json?.optBoolean("success", response.isSuccessful) ?: true),
                    runId = json?.optionalText("runId") ?: runId,
                    sessionId = json?.optionalText("sessionId"),
                    state = state,
                    message = if (response.isSuccessful) message else "Run status failed with HTTP ${response.code}: $message",
                    result = resultText,
                    progress = json?.optionalProgress("progress"),
                    prompt = json?.optionalText("prompt"),
                    userText = json?.optionalUserText(),
                    attachments = json?.optJSONArray("attachments").toIntentAttachments(),
                    startedAt = json?.optionalLong("startedAt"),
                    updatedAt = json?.optionalLong("updatedAt"),
                    runtimeMs = json?.optionalLong("runtimeMs"),
                    tokenUsage = json?.optionalTokenUsage(),
                    canvas = json?.optionalCanvas("canvas"),
                )
            }
        }.getOrElse { error ->
            RunStatusResult(
                success = false,
                runId = runId,
                state = RuntimeRunState.Unknown,
                message = error.userMessage("Unable to fetch run status"),
            )
        }
    }

    /**
     * Lists up to 100 runs. A non-2xx status, a body without a "runs" array and a thrown exception
     * all return an empty list, so an empty result does not by itself mean the server has no runs.
     */
    override suspend fun listRuns(): List<RunStatusResult> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(coreUrl("/runs?limit=100"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                val json = response.body?.string().orEmpty().asJsonOrNull()
                // A missing or non-array "runs" value ends the call with an empty list rather than
                // failing it.
                val array = json?.optJSONArray("runs") ?: return@withContext emptyList()
                buildList {
                    for (index in 0 until array.length()) {
                        // Entries that are not JSON objects are skipped without shifting the
                        // indexes of the rest.
                        val runJson = array.optJSONObject(index) ?: continue
                        // The index counts positions in the server array, including skipped slots,
                        // so the default passed for the third element is "run_2".
                        add(runJson.toRunStatusResult(defaultRunId = "run_$index"))
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Archive is a bodyless POST through postCommand, so it uses commandClient and the v1 mismatch
     * check.
     */
    override suspend fun archiveSession(sessionId: String): RuntimeCommandResult =
        postCommand(corePath("/sessions/${sessionId.encodePathSegment()}/archive"), "Session was archived.")

    /**
     * Delete goes through deleteCommand on the base client, which does not apply the v1 mismatch
     * check.
     */
    override suspend fun deleteSession(sessionId: String): RuntimeCommandResult =
        deleteCommand(corePath("/sessions/${sessionId.encodePathSegment()}"), "Session was deleted.")

    /**
     * Returns an empty list on a non-2xx status, a missing "skills" array or any exception.
     */
    override suspend fun listSkills(): List<SkillSummary> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(coreUrl("/skills"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                val json = response.body?.string().orEmpty().asJsonOrNull()
                json?.optJSONArray("skills").toSkillSummaries()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * The requested limit is only sent in the request body; SkillRouteResult does not carry a
     * limit.
     */
    override suspend fun routeSkills(
        text: String,
        inputs: Map<String, String>,
        appPackage: String?,
        limit: Int,
        allowAutoFastPath: Boolean,
    ): SkillRouteResult = withContext(Dispatchers.IO) {
        // inputs becomes a nested JSON object of strings. appPackage is put even when null, and
        // org.json then leaves the key out, so the server sees no appPackage field rather than a
        // JSON null.
        val body = JSONObject()
            .put("text", text)
            .put("inputs", JSONObject(inputs))
            .put("limit", limit)
            .put("allowAutoFastPath", allowAutoFastPath)
            .put("appPackage", appPackage)
            .put("deviceId", "android")
        val request = Request.Builder()
            .url(coreUrl("/skills/route"))
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        runCatching {
            // A 2xx body that is not JSON yields a result that only carries the query text, with
            // its other fields at their defaults.
            client.newCall(request).execute().use { response ->
                val responseText = response.body?.string().orEmpty()
                // The mismatch check gets the host-less route path, so a 404 naming
                // /v1/skills/route gets the upgrade message.
                if (!response.isSuccessful) {
                    val errorMessage = v1ProtocolMismatchMessage(
                        responseCode = response.code,
                        body = responseText,
                        path = corePath("/skills/route"),
                    ) ?: "Skill route failed with HTTP ${response.code}."
                    return@withContext SkillRouteResult(
                        ok = false,
                        message = errorMessage,
                    )
                }
                // Only a 2xx reply reaches the parser. Failures are reported with ok = false.
                responseText.asJsonOrNull()?.toSkillRouteResult() ?: SkillRouteResult(query = text)
            }
        }.getOrElse { error ->
            SkillRouteResult(
                ok = false,
                message = error.userMessage("Unable to route skills"),
            )
        }
    }

    /**
     * Fetches one skill's detail. Any JSON body is handed to toSkillDetail, whatever the status. A
     * body that is not JSON gets a placeholder built from a SkillSummary named after the id, with
     * Draft status and Medium risk; its description tells an empty reply from an HTTP failure. A
     * thrown exception gives the same kind of placeholder with a not-available description.
     */
    override suspend fun getSkill(id: String): SkillDetail = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(coreUrl("/skills/${id.encodePathSegment()}"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                body.asJsonOrNull()?.toSkillDetail(defaultId = id)
                    ?: SkillSummary(
                        id = id,
                        name = id,
                        description = if (response.isSuccessful) "Skill detail was empty." else "Skill detail failed with HTTP ${response.code}.",
                        status = SkillStatus.Draft,
                        risk = SkillRisk.Medium,
                    ).toDetail()
            }
        }.getOrElse {
            SkillSummary(
                id = id,
                name = id,
                description = "Skill detail is not available yet.",
                status = SkillStatus.Draft,
                risk = SkillRisk.Medium,
            ).toDetail()
        }
    }

    /**
     * Asks the server to preview a skill run. Unlike runSkill, the id travels only in the body of
     * the fixed /v1/skills/preview route. The status code is not checked, so any JSON reply is
     * parsed as a plan.
     */
    override suspend fun previewSkill(
        id: String,
        inputs: Map<String, String>,
    ): SkillPreviewPlan = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("id", id)
            .put("inputs", JSONObject(inputs))
        val request = Request.Builder()
            .url(coreUrl("/skills/preview"))
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val json = response.body?.string().orEmpty().asJsonOrNull()
                // requiresConfirmation is forced to true whatever the server returns, including on
                // the failure fallback. A null json gets the same plan as the failure fallback.
                json?.toSkillPreviewPlan(defaultSkillId = id)?.copy(
                    requiresConfirmation = true,
                ) ?: SkillPreviewPlan(skillId = id, summary = "No preview plan is available yet.", requiresConfirmation = true)
            }
        }.getOrElse {
            SkillPreviewPlan(
                skillId = id,
                summary = "No preview plan is available yet.",
                requiresConfirmation = true,
            )
        }
    }

    /**
     * Starts a skill run. The id goes through encodePathSegment for the URL and also appears raw
     * in the body. Any JSON reply, whatever its status, is parsed with toSkillRunSummary. An
     * exception yields Failed with a not-available summary.
     */
    override suspend fun runSkill(
        id: String,
        inputs: Map<String, String>,
    ): SkillRunSummary = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("id", id)
            .put("inputs", JSONObject(inputs))
        val request = Request.Builder()
            .url(coreUrl("/skills/${id.encodePathSegment()}/run"))
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val json = response.body?.string().orEmpty().asJsonOrNull()
                // For a reply that is not JSON, runId is "unknown", with Running on 2xx and Failed
                // plus the HTTP code otherwise. A 202 with an empty body gives Running with no
                // error summary.
                json?.toSkillRunSummary(defaultSkillId = id)
                    ?: SkillRunSummary(
                        runId = "unknown",
                        skillId = id,
                        status = if (response.isSuccessful) SkillRunStatus.Running else SkillRunStatus.Failed,
                        errorSummary = if (response.isSuccessful) null else "Skill run failed with HTTP ${response.code}.",
                    )
            }
        }.getOrElse {
            SkillRunSummary(
                runId = "unknown",
                skillId = id,
                status = SkillRunStatus.Failed,
                errorSummary = "Skill run endpoint is not available yet.",
            )
        }
    }

    /**
     * Uses the same endpoint as runSkill, with the fastPathId added to the body.
     */
    override suspend fun runFastPath(
        skillId: String,
        fastPathId: String,
        inputs: Map<String, String>,
    ): SkillRunSummary = withContext(Dispatchers.IO) {
        // The body differs from runSkill only by the fastPathId key.
        val body = JSONObject()
            .put("id", skillId)
            .put("fastPathId", fastPathId)
            .put("inputs", JSONObject(inputs))
        val request = Request.Builder()
            .url(coreUrl("/skills/${skillId.encodePathSegment()}/run"))
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val json = response.body?.string().orEmpty().asJsonOrNull()
                // Reply handling, placeholders and the choice of status are the same as in
                // runSkill, with skillId as the default.
                json?.toSkillRunSummary(defaultSkillId = skillId)
                    ?: SkillRunSummary(
                        runId = "unknown",
                        skillId = skillId,
                        status = if (response.isSuccessful) SkillRunStatus.Running else SkillRunStatus.Failed,
                        errorSummary = if (response.isSuccessful) null else "Skill run failed with HTTP ${response.code}.",
                    )
            }
        }.getOrElse {
            SkillRunSummary(
                runId = "unknown",
                skillId = skillId,
                status = SkillRunStatus.Failed,
                errorSummary = "Skill run endpoint is not available yet.",
            )
        }
    }

    /**
     * Lists the runs of one skill. A non-2xx status, a missing "runs" array or an exception all
     * give an empty list.
     */
    override suspend fun listSkillRuns(id: String): List<SkillRunSummary> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(coreUrl("/skills/${id.encodePathSegment()}/runs"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                val json = response.body?.string().orEmpty().asJsonOrNull()
                json?.optJSONArray("runs").toSkillRunSummaries(defaultSkillId = id)
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Fetches one skill run by its run id from the separate /v1/skill-runs route. Here the
     * requested run id is the default instead of a skill id. A reply that is not JSON gives a
     * placeholder with skillId "unknown", Running on 2xx and Failed otherwise.
     */
    override suspend fun getSkillRun(runId: String): SkillRunSummary = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(coreUrl("/skill-runs/${runId.encodePathSegment()}"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                body.asJsonOrNull()?.toSkillRunSummary(defaultRunId = runId)
                    ?: SkillRunSummary(
                        runId = runId,
                        skillId = "unknown",
                        status = if (response.isSuccessful) SkillRunStatus.Running else SkillRunStatus.Failed,
                        errorSummary = if (response.isSuccessful) null else "Skill run failed with HTTP ${response.code}.",
                    )
            }
        }.getOrElse {
            SkillRunSummary(
                runId = runId,
                skillId = "unknown",
                status = SkillRunStatus.Failed,
                errorSummary = "Skill run endpoint is not available yet.",
            )
        }
    }

    /**
     * Loads the sharing status from the nostr extension. json may be null; toNostrStatusResult
     * receives it together with the HTTP success flag and a fallback message chosen by status.
     * Only an exception bypasses it.
     */
    override suspend fun getNostrStatus(): NostrStatusResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(extensionUrl("nostr", "/status"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val json = response.body?.string().orEmpty().asJsonOrNull()
                json.toNostrStatusResult(
                    success = response.isSuccessful,
                    fallback = if (response.isSuccessful) {
                        "Nostr status loaded."
                    } else {
                        "Nostr status failed with HTTP ${response.code}."
                    },
                )
            }
        }.getOrElse { error ->
            NostrStatusResult(success = false, message = error.userMessage("Unable to load sharing status"))
        }
    }

    /**
     * Creates or restores the agent identity on the server. The relay list is always sent,
     * possibly empty. The secret key is added only when it is non-blank, so a null or blank key
     * sends a body with relays alone.
     */
    override suspend fun setupNostrIdentity(
        secretKey: String?,
        relays: List<String>,
    ): NostrSetupResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("relays", JSONArray(relays))
            .apply {
                if (!secretKey.isNullOrBlank()) put("secretKey", secretKey)
            }
        val request = Request.Builder()
            .url(extensionUrl("nostr", "/setup"))
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val json = response.body?.string().orEmpty().asJsonOrNull()
                json.toNostrSetupResult(
                    success = response.isSuccessful,
                    fallback = if (response.isSuccessful) "Agent identity configured." else "Agent setup failed with HTTP ${response.code}.",
                )
            }
        }.getOrElse { error ->
            NostrSetupResult(success = false, message = error.userMessage("Unable to configure sharing"))
        }
    }

    /**
     * Makes no request and always returns a failure with instructions; this client cannot read the
     * recovery key back.
     */
    override suspend fun exportNostrRecoveryKey(): NostrSetupResult = NostrSetupResult(
        success = false,
        message = "This backend cannot export the recovery key yet. Use the key saved when the Agent ID was created, or restore/create an Agent ID here.",
    )

    /**
     * Returns an empty list on a non-2xx status, a missing "contacts" array or an exception.
     */
    override suspend fun listNostrContacts(): List<NostrContact> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(extensionUrl("nostr", "/contacts"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                val json = response.body?.string().orEmpty().asJsonOrNull()
                json?.optJSONArray("contacts").toNostrContacts()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Adds or updates a contact on the nostr extension, passing the identifier through as given.
     * trusted sets both accepted and approved, while rejected is always false. Success needs a 2xx
     * status and, for JSON bodies, an "ok" flag that defaults to true on 2xx; extension routes
     * read "ok", not the "success" key read on core routes.
     */
    override suspend fun saveNostrContact(
        pubkeyOrNpub: String,
        label: String,
        relays: List<String>,
        trusted: Boolean,
    ): RuntimeCommandResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("identifier", pubkeyOrNpub)
            .put("label", label)
            .put("relays", JSONArray(relays))
            .put("accepted", trusted)
            .put("rejected", false)
            .put("approved", trusted)
        val request = Request.Builder()
            .url(extensionUrl("nostr", "/contacts"))
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = text.asJsonOrNull()
                // Built every time but used only on failure. Example: a 400 with {"message":"bad
                // npub"} gives "Save contact failed with HTTP 400: bad npub".
                val errorMessage = v1ProtocolMismatchMessage(
                    responseCode = response.code,
                    body = text,
                    path = extensionPath("nostr", "/contacts"),
                ) ?: "Save contact failed with HTTP ${response.code}: ${json?.optionalText("message") ?: text.ifBlank { "empty response" }}"
                RuntimeCommandResult(
                    success = response.isSuccessful && (json?.optBoolean("ok", response.isSuccessful) ?: true),
                    message = if (response.isSuccessful) {
                        // On success, a reply without a JSON message shows the raw body; "Contact
                        // saved." is used only when the body is blank.
                        json?.optionalText("message") ?: text.ifBlank { "Contact saved." }
                    } else {
                        errorMessage
                    },
                )
            }
        }.getOrElse { error ->
            RuntimeCommandResult(false, error.userMessage("Unable to add contact"))
        }
    }

    /**
     * Deletes a contact by its identifier, passed through encodePathSegment. The "ok" flag
     * defaults to true rather than to the status, but success also needs a 2xx status. One message
     * serves both branches, and on failure it is prefixed with the HTTP code: a 404 with
     * {"message":"unknown"} gives "Delete contact failed with HTTP 404: unknown".
     */
    override suspend fun deleteNostrContact(pubkeyOrNpub: String): RuntimeCommandResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(extensionUrl("nostr", "/contacts/${pubkeyOrNpub.encodePathSegment()}"))
            .delete()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = text.asJsonOrNull()
                val message = json?.optionalText("message") ?: text.ifBlank { "Contact deleted." }
                RuntimeCommandResult(
                    success = response.isSuccessful && (json?.optBoolean("ok", true) ?: true),
                    message = if (response.isSuccessful) {
                        message
                    } else {
                        "Delete contact failed with HTTP ${response.code}: $message"
                    },
                )
            }
        }.getOrElse { error ->
            RuntimeCommandResult(false, error.userMessage("Unable to delete contact"))
        }
    }

    /**
     * Reads the nostr inbox with limit placed in the query string unchanged. json, possibly null,
     * is mapped by toNostrInboxResult with the status-based success flag.
     */
    override suspend fun fetchNostrInbox(limit: Int): NostrInboxResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(extensionUrl("nostr", "/inbox?limit=$limit"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val json = response.body?.string().orEmpty().asJsonOrNull()
                json.toNostrInboxResult(
                    success = response.isSuccessful,
                    fallback = if (response.isSuccessful) "Inbox fetched." else "Inbox failed with HTTP ${response.code}.",
                )
            }
        }.getOrElse { error ->
            NostrInboxResult(success = false, message = error.userMessage("Unable to fetch sharing inbox"))
        }
    }

    /**
     * Sends a direct message through the nostr extension. On success the message is always
     * "Message sent." whatever the reply says. Only failures show the server's message, the raw
     * body or "empty response".
     */
    override suspend fun sendAgentMessage(
        recipientPubkey: String,
        message: String,
    ): RuntimeCommandResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("recipientPubkey", recipientPubkey)
            .put("message", message)
        val request = Request.Builder()
            .url(extensionUrl("nostr", "/send"))
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = text.asJsonOrNull()
                RuntimeCommandResult(
                    success = response.isSuccessful && (json?.optBoolean("ok", response.isSuccessful) ?: true),
                    message = if (response.isSuccessful) {
                        "Message sent."
                    } else {
                        "Send failed with HTTP ${response.code}: ${json?.optionalText("message") ?: text.ifBlank { "empty response" }}"
                    },
                )
            }
        }.getOrElse { error ->
            RuntimeCommandResult(false, error.userMessage("Unable to send message"))
        }
    }

    /**
     * Lists conversations from the agent extension. The body is parsed with the status flag and a
     * status-based fallback, and an exception yields a failure with only a message.
     */
    override suspend fun listAgentConversations(): AgentConversationListResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(extensionUrl("agent", "/conversations"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = text.asJsonOrNull()
                json.toAgentConversationListResult(
                    success = response.isSuccessful,
                    fallback = if (response.isSuccessful) {
                        "Agent conversations loaded."
                    } else {
                        "Agent conversations failed with HTTP ${response.code}."
                    },
                )
            }
        }.getOrElse { error ->
            AgentConversationListResult(
                success = false,
                message = error.userMessage("Unable to load agent conversations"),
            )
        }
    }

    /**
     * Loads the messages of one conversation, with agentId passed through encodePathSegment and
     * limit appended unchanged. The exception result also carries agentId, so the caller can still
     * match it to its conversation.
     */
    override suspend fun listAgentMessages(
        agentId: String,
        limit: Int,
    ): AgentConversationMessagesResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(extensionUrl("agent", "/conversations/${agentId.encodePathSegment()}/messages?limit=$limit"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = text.asJsonOrNull()
                json.toAgentConversationMessagesResult(
                    success = response.isSuccessful,
                    fallback = if (response.isSuccessful) {
                        "Agent messages loaded."
                    } else {
                        "Agent messages failed with HTTP ${response.code}."
                    },
                    defaultAgentId = agentId,
                )
            }
        }.getOrElse { error ->
            AgentConversationMessagesResult(
                success = false,
                message = error.userMessage("Unable to load agent messages"),
                agentId = agentId,
            )
        }
    }

    /**
     * Posts a message to one agent conversation, with agentId both in the URL and raw in the body.
     * Unlike sendAgentMessage, a successful reply's JSON message is shown when present.
     */
    override suspend fun sendAgentConversationMessage(
        agentId: String,
        message: String,
    ): RuntimeCommandResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("agentId", agentId)
            .put("message", message)
        val request = Request.Builder()
            .url(extensionUrl("agent", "/conversations/${agentId.encodePathSegment()}/send"))
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = text.asJsonOrNull()
                RuntimeCommandResult(
                    success = response.isSuccessful && (json?.optBoolean("ok", response.isSuccessful) ?: true),
                    message = if (response.isSuccessful) {
                        json?.optionalText("message") ?: "Message sent."
                    } else {
                        "Send failed with HTTP ${response.code}: ${json?.optionalText("message") ?: text.ifBlank { "empty response" }}"
                    },
                )
            }
        }.getOrElse { error ->
            RuntimeCommandResult(false, error.userMessage("Unable to send message"))
        }
    }

    /**
     * Asks the agent extension to fetch new messages, using a POST with an empty JSON object as
     * body and the limit in the query string. The exception fallback passes three zero counts
     * positionally.
     */
    override suspend fun fetchAgentInbox(limit: Int): AgentInboxFetchResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(extensionUrl("agent", "/fetch?limit=$limit"))
            .post("{}".toRequestBody(jsonMediaType))
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val json = response.body?.string().orEmpty().asJsonOrNull()
                json.toAgentInboxFetchResult(
                    success = response.isSuccessful,
                    fallback = if (response.isSuccessful) {
                        "Inbox refreshed."
                    } else {
                        "Inbox fetch failed with HTTP ${response.code}."
                    },
                )
            }
        }.getOrElse { error ->
            AgentInboxFetchResult(false, error.userMessage("Unable to refresh agent inbox"), 0, 0, 0)
        }
    }

    /**
     * Marks a message or a whole conversation as read. The same id string goes under
     * "conversation" when conversation is true and under "messageId" otherwise, never both:
     * markAgentMessageRead("a1", true) sends {"conversation":"a1"}.
     */
    override suspend fun markAgentMessageRead(
        messageId: String,
        conversation: Boolean,
    ): RuntimeCommandResult = withContext(Dispatchers.IO) {
        val body = JSONObject().apply {
            if (conversation) {
                put("conversation", messageId)
            } else {
                put("messageId", messageId)
            }
        }
        val request = Request.Builder()
            .url(extensionUrl("agent", "/messages/read"))
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = text.asJsonOrNull()
                RuntimeCommandResult(
                    success = response.isSuccessful && (json?.optBoolean("ok", response.isSuccessful) ?: true),
                    message = if (response.isSuccessful) {
                        json?.optionalText("message") ?: "Message marked read."
                    } else {
                        "Read update failed with HTTP ${response.code}: ${json?.optionalText("message") ?: text.ifBlank { "empty response" }}"
                    },
                )
            }
        }.getOrElse { error ->
            RuntimeCommandResult(false, error.userMessage("Unable to update message status"))
        }
    }

    /**
     * Clears a conversation by sending DELETE to its messages collection. The failure text is the
     * HTTP code followed by the JSON message, the raw body or the placeholder.
     */
    override suspend fun clearAgentConversation(agentId: String): RuntimeCommandResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(extensionUrl("agent", "/conversations/${agentId.encodePathSegment()}/messages"))
            .delete()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = text.asJsonOrNull()
                val message = json?.optionalText("message") ?: text.ifBlank { "Conversation cleared." }
                RuntimeCommandResult(
                    success = response.isSuccessful && (json?.optBoolean("ok", response.isSuccessful) ?: true),
                    message = if (response.isSuccessful) {
                        message
                    } else {
                        "Clear conversation failed with HTTP ${response.code}: $message"
                    },
                )
            }
        }.getOrElse { error ->
            RuntimeCommandResult(false, error.userMessage("Unable to clear conversation"))
        }
    }

    /**
     * Asks the skill-sharing extension to build a share package with a bodyless POST. success is
     * computed here, as a 2xx status plus an "ok" flag, before toSkillShareResult receives the
     * possibly null json.
     */
    override suspend fun shareSkill(id: String): SkillShareResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(extensionUrl("skill-sharing", "/skills/${id.encodePathSegment()}/share"))
            .post(ByteArray(0).toRequestBody())
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = text.asJsonOrNull()
                json.toSkillShareResult(
                    success = response.isSuccessful && (json?.optBoolean("ok", response.isSuccessful) ?: true),
                    fallback = if (response.isSuccessful) "Skill share package created." else "Skill share failed with HTTP ${response.code}.",
                )
            }
        }.getOrElse { error ->
            SkillShareResult(success = false, message = error.userMessage("Unable to create skill share"))
        }
    }

    /**
     * Sends a skill to a nostr recipient, with the skill id in the path and the recipient and
     * message in the body. On success the message is the JSON message or "Skill sent.".
     */
    override suspend fun shareSkillViaNostr(
        id: String,
        recipientPubkey: String,
        message: String,
    ): RuntimeCommandResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("recipientPubkey", recipientPubkey)
            .put("message", message)
        val request = Request.Builder()
            .url(extensionUrl("skill-sharing", "/skills/${id.encodePathSegment()}/share-nostr"))
            .post(body.toString().toRequestBody(jsonMediaType))
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = text.asJsonOrNull()
                RuntimeCommandResult(
                    success = response.isSuccessful && (json?.optBoolean("ok", response.isSuccessful) ?: true),
                    message = if (response.isSuccessful) {
                        json?.optionalText("message") ?: "Skill sent."
                    } else {
                        "Skill send failed with HTTP ${response.code}: ${json?.optionalText("message") ?: text.ifBlank { "empty response" }}"
                    },
                )
            }
        }.getOrElse { error ->
            RuntimeCommandResult(false, error.userMessage("Unable to send skill"))
        }
    }

    /**
     * Returns an empty list on a non-2xx status, a missing "imports" array or an exception.
     */
    override suspend fun listSkillImports(): List<SkillImportRecord> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(extensionUrl("skill-sharing", "/imports"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                response.body?.string().orEmpty().asJsonOrNull()?.optJSONArray("imports").toSkillImports()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Accept and reject go through postCommand, so success depends only on the HTTP status and any
     * "ok" flag in the body is ignored. Both use commandClient.
     */
    override suspend fun acceptSkillImport(importId: String): RuntimeCommandResult =
        postCommand(
            path = extensionPath("skill-sharing", "/imports/${importId.encodePathSegment()}/accept"),
            fallbackMessage = "Skill imported as draft.",
        )

    /**
     * Same flow as acceptSkillImport, against the reject route.
     */
    override suspend fun rejectSkillImport(importId: String): RuntimeCommandResult =
        postCommand(
            path = extensionPath("skill-sharing", "/imports/${importId.encodePathSegment()}/reject"),
            fallbackMessage = "Skill import rejected.",
        )

    /**
     * Runs one shell command through the android extension on commandClient, so a slow command can
     * take up to 130 seconds before the call times out. The message prefers the JSON message, then
     * the raw body, then a status text. output is the JSON "output" or empty, so a 200 with plain
     * text reports success with that text as the message and empty output.
     */
    override suspend fun runTerminalCommand(command: String): TerminalCommandResult =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("command", command)
            val request = Request.Builder()
                .url(extensionUrl("android", "/terminal/exec"))
                .post(body.toString().toRequestBody(jsonMediaType))
                .build()
            runCatching {
                commandClient.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    val json = text.asJsonOrNull()
                    TerminalCommandResult(
                        success = response.isSuccessful && (json?.optBoolean("ok", response.isSuccessful) ?: true),
                        message = json?.optionalText("message")
                            ?: text.ifBlank { if (response.isSuccessful) "Command completed." else "Terminal failed with HTTP ${response.code}." },
                        output = json?.optionalText("output").orEmpty(),
                    )
                }
            }.getOrElse { error ->
                TerminalCommandResult(false, error.userMessage("Unable to run terminal command"))
            }
        }

    /**
     * Reads the current shell session with the base client. json, possibly null, goes to
     * toTerminalSessionResult with the status as the fallback success.
     */
    override suspend fun getTerminalSession(): TerminalSessionResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(extensionUrl("android", "/terminal/session"))
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = text.asJsonOrNull()
                json.toTerminalSessionResult(
                    fallbackSuccess = response.isSuccessful,
                    fallbackMessage = if (response.isSuccessful) "Shell session loaded." else "Shell session failed with HTTP ${response.code}.",
                )
            }
        }.getOrElse { error ->
            TerminalSessionResult(false, error.userMessage("Unable to load shell"))
        }
    }

    /**
     * Writes input to the shell session with appendNewline set to false, so the text is sent
     * exactly as given. Like runTerminalCommand, it uses commandClient.
     */
    override suspend fun sendTerminalInput(text: String): TerminalSessionResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("text", text)
            .put("appendNewline", false)
        val request = Request.Builder()
            .url(extensionUrl("android", "/terminal/session/input"))
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        runCatching {
            commandClient.newCall(request).execute().use { response ->
                val responseText = response.body?.string().orEmpty()
                val json = responseText.asJsonOrNull()
                json.toTerminalSessionResult(
                    fallbackSuccess = response.isSuccessful,
                    fallbackMessage = if (response.isSuccessful) "Input sent." else "Shell input failed with HTTP ${response.code}.",
                )
            }
        }.getOrElse { error ->
            TerminalSessionResult(false, error.userMessage("Unable to send shell input"))
        }
    }

    /**
     * Restarts the shell with a bodyless POST on the base client, not commandClient.
     */
    override suspend fun resetTerminalSession(): TerminalSessionResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(extensionUrl("android", "/terminal/session/reset"))
            .post(ByteArray(0).toRequestBody())
            .build()
        runCatching {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = text.asJsonOrNull()
                json.toTerminalSessionResult(
                    fallbackSuccess = response.isSuccessful,
                    fallbackMessage = if (response.isSuccessful) "Shell restarted." else "Shell restart failed with HTTP ${response.code}.",
                )
            }
        }.getOrElse { error ->
            TerminalSessionResult(false, error.userMessage("Unable to restart shell"))
        }
    }

    /**
     * Shared helper for bodyless POST commands. path must be host-less, from corePath or
     * extensionPath, because baseUrl is prepended here. It uses commandClient, treats any 2xx as
     * success without reading body flags, and maps exceptions to a failure message.
     */
    private suspend fun postCommand(path: String, fallbackMessage: String): RuntimeCommandResult =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("$baseUrl$path")
                .post(ByteArray(0).toRequestBody())
                .build()

            runCatching {
                commandClient.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    val json = body.asJsonOrNull()
                    // The message prefers the JSON message, then the whole raw body, then the
                    // caller's fallback, so the fallback shows only for a blank body.
                    val message = json?.optionalText("message") ?: body.ifBlank { fallbackMessage }
                    // Example: a 500 with body "boom" gives "Command failed with HTTP 500: boom".
                    // A 404 that names the v1 path gives the upgrade message instead.
                    val errorMessage = v1ProtocolMismatchMessage(
                        responseCode = response.code,
                        body = body,
                        path = path,
                    ) ?: "Command failed with HTTP ${response.code}: $message"
                    RuntimeCommandResult(
                        success = response.isSuccessful,
                        message = if (response.isSuccessful) message else errorMessage,
                    )
                }
            }.getOrElse { error ->
                RuntimeCommandResult(success = false, message = error.userMessage("Unable to send command"))
            }
        }

    /**
     * DELETE counterpart of postCommand, using the base client and without the v1 mismatch check.
     * The failure text is the HTTP code followed by the message.
     */
    private suspend fun deleteCommand(path: String, fallbackMessage: String): RuntimeCommandResult =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("$baseUrl$path")
                .delete()
                .build()

            runCatching {
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    val json = body.asJsonOrNull()
                    val message = json?.optionalText("message") ?: body.ifBlank { fallbackMessage }
                    RuntimeCommandResult(
                        success = response.isSuccessful,
                        message = if (response.isSuccessful) {
                            message
                        } else {
                            "Command failed with HTTP ${response.code}: $message"
                        },
                    )
                }
            }.getOrElse { error ->
                RuntimeCommandResult(success = false, message = error.userMessage("Unable to send command"))
            }
        }
}
