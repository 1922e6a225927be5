/*
 * Sends a command string to the android extension's terminal endpoint and maps the reply to a
 * TerminalCommandResult. The body is read once on the IO dispatcher and parsed as JSON when
 * possible. The cwd, output, exit code and duration are copied from that JSON, and a thrown error
 * becomes a failed result.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.TerminalCommandResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun HttpRuntimeClient.runTerminalCommand(command: String): TerminalCommandResult =
    withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("command", command)
            .toString()
            .toRequestBody(jsonMediaType)
        val request = Request.Builder()
            .url(extensionUrl("android", "/terminal/command"))
            .post(payload)
            .build()

        runCatching {
            client.newCall(request).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()
                val json = bodyText.asJsonOrNull()
                // The message uses the JSON message field first, then the raw body text, and then
                // a fixed note when the body is blank.
                val message = json?.optionalText("message")
                    ?: if (bodyText.isBlank()) "Command response was empty." else bodyText
                TerminalCommandResult(
                    succeeded = response.isSuccessful && json?.optBoolean("success", response.isSuccessful) != false,
                    message = if (response.isSuccessful) {
                        message
                    } else {
                        "Command failed with HTTP ${response.code}: $message"
                    },
                    command = json?.optionalText("command") ?: command,
                    cwd = json?.optionalText("cwd"),
                    stdout = json?.optString("output").orEmpty(),
                    exitCode = json?.optionalInt("exitCode"),
                    durationMs = json?.optionalLong("durationMs"),
                )
            }
        }.getOrElse { error ->
            TerminalCommandResult(
                succeeded = false,
                message = error.userMessage("Unable to run command"),
                command = command,
            )
        }
    }
