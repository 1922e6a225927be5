/*
 * Submits an instruction to the core /runs endpoint: attachments are uploaded first, then the
 * text, session id and uploaded attachments are posted as JSON, and the reply becomes an
 * IntentSubmitResult with run id, state, attachments and canvas.
 */
package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.IntentSubmitResult
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun HttpRuntimeClient.sendIntentSubmit(text: String, sessionId: String, attachments: List<IntentAttachment>): IntentSubmitResult {
  // map stops at the first upload that throws, and the early return sends no run request.
  val uploadedAttachments = runCatching {
    attachments.map { attachment -> uploadAttachmentIfNeeded(attachment) }
  }.getOrElse { error ->
    return IntentSubmitResult(
      success = false,
      message = error.userMessage("Unable to upload image attachment"),
    )
  }
  val body = JSONObject()
    .put("instruction", text)
    .put("displayText", text)
    .put("sessionId", sessionId)
    .put("attachments", uploadedAttachments.toJsonArray())
    .toString()

  val request = Request.Builder()
    .url(coreUrl("/runs"))
    .post(body.toRequestBody(jsonMediaType))
    .build()

  return runCatching {
    client.newCall(request).execute().use { response ->
      val raw = response.body?.string() ?: ""
      val json = asJsonOrNull(raw)

      // The reply text is taken from the first present field of result, message and text, then
      // from the raw body, then from "No response body.".
      val message = json?.optionalText("result")
        ?: json?.optionalText("message")
        ?: json?.optionalText("text")
        ?: raw.ifBlank { "No response body." }

      // The runId becomes conversationId, and a missing reply sessionId falls back to the
      // caller's. A 404 yields "Submit failed with HTTP 404: " plus the text.
      IntentSubmitResult(
        success = response.isSuccessful,
        message = if (response.isSuccessful) message else "Submit failed with HTTP ${response.code}: $message",
        conversationId = json?.optionalText("runId"),
        sessionId = json?.optionalText("sessionId") ?: sessionId,
        state = json?.optionalText("state").toRunState(),
        userText = json?.optionalUserText(),
        presentedAttachments = json?.optJSONArray("attachments").toIntentAttachments(),
        canvas = json?.optionalCanvas("canvas"),
      )
    }
  }.getOrElse { error ->
    IntentSubmitResult(
      success = false,
      message = error.userMessage("Unable to submit intent"),
    )
  }
}
