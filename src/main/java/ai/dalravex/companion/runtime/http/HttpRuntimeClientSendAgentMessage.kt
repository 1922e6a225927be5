/*
 * Sends a direct message to a recipient public key through the runtime's nostr extension on the IO
 * dispatcher. The HTTP reply, or any thrown error, becomes a RuntimeCommandResult rather than an
 * exception.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.RuntimeCommandResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun HttpRuntimeClient.sendAgentMessage(
    recipientPubkey: String,
    message: String,
): RuntimeCommandResult = withContext(Dispatchers.IO) {
    val payload =
        JSONObject()
            .put("recipientPubkey", recipientPubkey)
            .put("message", message)
            .toString()
            .toRequestBody(jsonMediaType)
    val request = Request.Builder()
        .url(extensionUrl("nostr", "/send"))
        .post(payload)
        .build()

    runCatching {
        // use closes the response even when reading the body throws.
        client.newCall(request).execute().use { response ->
            val rawBody = response.body?.string().orEmpty()
            val json = rawBody.asJsonOrNull()
            // Prefers the JSON "message" field, then the raw body, and falls back to a fixed
            // sentence only when the body is blank.
            val detail = json?.optionalText("message") ?: rawBody.ifBlank { "Agent message sent." }
            // Unlike the conversation call, only "ok" is checked. A 2xx with {"ok":false} fails,
            // while a missing "ok" or a non-JSON body defaults to the status, so a bare 200
            // succeeds.
            RuntimeCommandResult(
                succeeded = response.isSuccessful && json?.optBoolean("ok", response.isSuccessful) != false,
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
