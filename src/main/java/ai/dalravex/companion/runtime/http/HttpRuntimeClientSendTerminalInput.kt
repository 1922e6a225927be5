package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.TerminalSessionResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Posts text to the runtime's Android terminal session on the IO dispatcher and turns the reply
 * into a TerminalSessionResult.
 */
internal suspend fun HttpRuntimeClient.sendTerminalInput(text: String): TerminalSessionResult = withContext(Dispatchers.IO) {
    val body =
        JSONObject()
            .put("text", text)
            .toString()
            .toRequestBody(jsonMediaType)
    val request = Request.Builder()
        .url(extensionUrl("android", "/terminal/session/input"))
        .post(body)
        .build()

    runCatching {
        client.newCall(request).execute().use { response ->
            val json = response.body?.string().orEmpty().asJsonOrNull()
            // Receives the HTTP outcome plus a fallback message chosen by status. For example, a
            // 404 gives "Input failed with HTTP 404."
            json.toTerminalSessionResult(
                succeeded = response.isSuccessful,
                fallbackMessage =
                    if (response.isSuccessful) {
                        "Input sent."
                    } else {
                        "Input failed with HTTP ${response.code}."
                    },
            )
        }
    }.getOrElse { error ->
        TerminalSessionResult(
            succeeded = false,
            message = userMessage(error, "Unable to send input"),
        )
    }
}
