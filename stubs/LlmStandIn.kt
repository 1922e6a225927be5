// Stand-in for the hosted LLM APIs that the built-in runtime calls (OpenAI, DeepSeek and the beta
// gateway's OpenAI-compatible chat completions; Anthropic's messages API) and for the beta
// gateway's invite and quota endpoints. No model can run here, so each answer is built from the
// request it got: the agent loop gets a final action that quotes the user's latest message; a
// recorded demo gets its seed draft back as the skill, a fast path built from the demo's recorded
// taps (plus any label the goal names in backticks), and a repair request the validator's issues
// as its NO_FAST_PATH reason; a failed fast-path step gets a tap on a label that the goal names
// in backticks and the failure evidence shows, else NO_REPAIR.
package ai.dalravex.companion.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class LlmStandIn(
    /** Invite codes the gateway accepts; any other code is refused as the gateway refuses it. */
    private val validInvites: Set<String> = setOf("BETA-INVITE"),
) : Dispatcher() {
    /** One request as the app sent it. */
    data class Call(val path: String, val authorization: String?, val body: String)

    /** Every request seen, newest last, so a test can read what the app sent. */
    val requests = java.util.concurrent.CopyOnWriteArrayList<Call>()

    /** How long a chat completion takes to answer, as a slow model's would; a test sets it. */
    @Volatile
    var answerDelayMs = 0L

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        val path = request.path.orEmpty().substringBefore('?')
        requests += Call(path, request.getHeader("Authorization"), body)
        return when {
            path.endsWith("/chat/completions") -> json(chatCompletion(JSONObject(body))).setHeadersDelay(answerDelayMs, java.util.concurrent.TimeUnit.MILLISECONDS)
            path.endsWith("/messages") -> json(anthropicMessage(JSONObject(body)))
            path == "/v1/beta/redeem" -> redeem(JSONObject(body).optString("invite_code"))
            path == "/v1/beta/quota" -> if (request.getHeader("Authorization").orEmpty().startsWith("Bearer gw-")) {
                json(quota())
            } else {
                error(401, "invalid_token", "Access token is not valid.")
            }
            else -> MockResponse().setResponseCode(404).setBody("No route for $path")
        }
    }

    private fun chatCompletion(request: JSONObject): JSONObject {
        val messages = request.optJSONArray("messages")
        // A chat without the agent loop's action protocol (the shell runtime's) gets plain text.
        val answer = answerFor(lastUserText(messages), agent = messages.toString().contains("call_tool"))
        return JSONObject()
            .put("id", "chatcmpl-standin-${requests.size}")
            .put("object", "chat.completion")
            .put("model", request.optString("model"))
            .put(
                "choices",
                JSONArray().put(
                    JSONObject()
                        .put("index", 0)
                        .put("message", JSONObject().put("role", "assistant").put("content", answer))
                        .put("finish_reason", "stop"),
                ),
            )
            .put("usage", JSONObject().put("prompt_tokens", 12).put("completion_tokens", 8).put("total_tokens", 20))
    }

    private fun anthropicMessage(request: JSONObject): JSONObject =
        JSONObject()
            .put("id", "msg_standin_${requests.size}")
            .put("type", "message")
            .put("role", "assistant")
            .put("model", request.optString("model"))
            .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", answerFor(lastUserText(request.optJSONArray("messages"))))))
            .put("stop_reason", "end_turn")
            .put("usage", JSONObject().put("input_tokens", 12).put("output_tokens", 8))

    /**
     * The agent loop reads a JSON action. A goal that names a tool in backticks ("use
     * `memory_search` parking") gets that tool called with the words after it; the tool's
     * observation, or a goal without a tool, gets a final answer that quotes it.
     */
    private fun answerFor(userText: String, agent: Boolean = true): String {
        when {
            userText.contains("Deterministic validation issues:") ->
                return "NO_FAST_PATH: " + userText.substringAfter("Deterministic validation issues:").trim().lineSequence()
                    .takeWhile { it.trim().startsWith("- ") }.joinToString(" ") { it.trim().removePrefix("- ") }
            userText.contains("Rule-based seed draft:") -> return demoSkillDraft(userText)
            userText.contains("return either `## Local Fast Path Plan`") -> return demoFastPath(userText)
            userText.contains("Return only the bounded repair JSON.") -> return fastPathStepRepair(userText)
        }
        if (userText.contains("# Tool Observation")) {
            return final(userText.substringAfter("Observation:").substringBefore("Choose the next single action").trim())
        }
        val goal = GOAL_TITLE.find(userText)?.groupValues?.get(1)?.trim() ?: userText
        val toolCall = TOOL_REQUEST.find(goal)
            ?: return if (agent) final(goal) else "Stand-in model answer to: ${goal.take(300)}"
        return JSONObject().put("action", "call_tool").put("tool", toolCall.groupValues[1])
            .put("input", toolCall.groupValues[2].trim()).toString()
    }

    private fun final(quoted: String): String =
        JSONObject().put("action", "final").put("answer", "Stand-in model answer to: ${quoted.take(300)}").toString()

    /** The seed draft with its placeholder description replaced by the goal and package. */
    private fun demoSkillDraft(prompt: String): String {
        val seed = prompt.substringAfter("Rule-based seed draft:").substringBefore("\n\n    Rewrite this").trim()
        return seed.replace(Regex("(?m)^description: .*$"), "description: ${demoSection(prompt, "User goal:")} in ${demoSection(prompt, "Primary package:")}, as demonstrated.")
    }

    /**
     * A Local Fast Path Plan: open the primary package, tap each recorded tap's label in order,
     * then each label the goal names in backticks, and check the last screen's first label.
     */
    private fun demoFastPath(prompt: String): String {
        val goal = demoSection(prompt, "User goal:")
        val pkg = demoSection(prompt, "Primary package:")
        val steps = JSONArray().put(JSONObject().put("action", "open_app").put("package", pkg))
        val taps = RECORDED_TAP.findAll(prompt).map { it.groupValues[1] } + GOAL_LABEL.findAll(goal).map { it.groupValues[1] }
        taps.forEach { label -> steps.put(JSONObject().put("action", "tap_text").put("text", label)) }
        TERMINAL_LABEL.find(prompt)?.let { steps.put(JSONObject().put("action", "assert_app_state").put("package", pkg).put("visibleText", it.groupValues[1])) }
        val plan = JSONObject()
            .put("schemaVersion", "dalravex.local_fast_path.v1")
            .put("id", goal.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_'))
            .put("title", goal)
            .put("targetPackage", pkg)
            .put("steps", steps)
        return "## Local Fast Path Plan\n\n```json\n${plan.toString(2)}\n```"
    }

    /** A one-tap repair on the first label the goal names in backticks that the evidence shows. */
    private fun fastPathStepRepair(prompt: String): String {
        val evidence = prompt.substringAfter("Current failure evidence:")
        val label = GOAL_LABEL.findAll(demoSection(prompt, "User goal:")).map { it.groupValues[1] }.firstOrNull { it in evidence }
            ?: return JSONObject().put("action", "final").put("answer", "NO_REPAIR: the goal names no label in backticks that the screen shows.").toString()
        return JSONObject().put("action", "mobile_plan").put("steps", JSONArray().put(JSONObject().put("action", "tap").put("target", label))).toString()
    }

    private fun demoSection(prompt: String, heading: String): String =
        prompt.substringAfter(heading).trim().lineSequence().first().trim()

    /**
     * Content is a string or, with attachments, a list of parts whose text parts are joined. The
     * attachments come in a turn of their own after the goal or observation, so that turn is read
     * after the user turn before it.
     */
    private fun lastUserText(messages: JSONArray?, before: Int = messages?.length() ?: 0): String {
        if (messages == null) return ""
        for (index in before - 1 downTo 0) {
            val message = messages.optJSONObject(index) ?: continue
            if (message.optString("role") != "user") continue
            val parts = message.optJSONArray("content") ?: return message.optString("content")
            return lastUserText(messages, index) + "\n" +
                (0 until parts.length()).mapNotNull { parts.optJSONObject(it)?.optString("text")?.takeIf(String::isNotBlank) }.joinToString("\n")
        }
        return ""
    }

    private companion object {
        val TOOL_REQUEST = Regex("`([a-z_]+)`([^\n]*)")
        val GOAL_LABEL = Regex("`([^`]+)`")
        val RECORDED_TAP = Regex("type=tap; package=[^;]*; label=\"([^\"]+)\"")
        val TERMINAL_LABEL = Regex("- visible labels: \"([^\"]+)\"")
        val GOAL_TITLE = Regex("(?m)^\\s*Title: (.*)$")
    }

    private fun redeem(code: String): MockResponse =
        if (code.trim() in validInvites) {
            json(JSONObject().put("access_token", "gw-${code.trim().lowercase()}").put("expires_at", "2099-01-01T00:00:00Z").put("quota", quota()))
        } else {
            error(403, "invalid_invite", "Invite code is not valid or was already used.")
        }

    /** The day's count is the chat completions this stand-in has answered. */
    private fun quota(): JSONObject {
        val used = requests.count { it.path.endsWith("/chat/completions") }
        return JSONObject()
            .put("daily_request_count", used)
            .put("daily_request_soft_limit", 200)
            .put("daily_soft_limit_exceeded", used > 200)
            .put("daily_resets_at", "2099-01-01T00:00:00Z")
    }

    private fun json(body: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, errorCode: String, message: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json")
            .setBody(JSONObject().put("error", JSONObject().put("code", errorCode).put("message", message)).toString())
}
