/*
 * Posts a user message to one agent's conversation on the runtime's agent extension, blocking on
 * the IO dispatcher. The HTTP reply, or any exception, becomes a RuntimeCommandResult, so callers
 * never need to catch.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.RuntimeCommandResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun HttpRuntimeClient.sendAgentConversationMessage(
    message: String,
    agentId: String,
): RuntimeCommandResult = withContext(Dispatchers.IO) {
    val payload =
        JSONObject()
            .put("message", message)
            .toString()
            .toRequestBody(jsonMediaType)
    val request = Request.Builder()
        .url(extensionUrl("agent", "/conversations/${encodePathSegment(agentId)}/messages"))
        .post(payload)
        .build()

    runCatching {
        client.newCall(request).execute().use { response ->
            val rawBody = response.body?.string().orEmpty()
            val json = rawBody.asJsonOrNull()
            // The body's "message" text is shown first. Otherwise the raw body is shown, and a
            // blank body falls back to a fixed sentence.
            val detail = json?.optionalText("message") ?: rawBody.ifBlank { "Agent message sent." }
            // Success needs a 2xx status and no explicit false. "ok" is read first and "success"
            // only when "ok" is absent. A non-JSON body leaves json null, so that check passes.
            // For example, 200 with {"success":false} fails and 500 always fails.
            RuntimeCommandResult(
                succeeded = response.isSuccessful && json?.optBoolean("ok", json.optBoolean("success", response.isSuccessful)) != false,
                message =
                    if (response.isSuccessful) {
                        detail
                    } else {
                        "Agent message failed with HTTP ${response.code}: $detail"
                    },
            )
        }
    }.getOrElse { error ->
        RuntimeCommandResult(
            succeeded = false,
            message = userMessage(error, "Unable to send agent message"),
        )
    }
}
