/*
 * Turns a model's free-text reply into either a tool call or a final answer. parse first looks for
 * a bare JSON array that comes before any object and wraps it as the steps of a mobile plan.
 * Otherwise it cuts out the first balanced JSON object and reads its action name, inferring one
 * from the keys present when that name is blank. mobilePlanInputString finds plan-shaped payloads
 * by searching known array keys, then recursing into known nested object keys. Malformed or
 * unsupported replies end in an IllegalArgumentException.
 */
package ai.dalravex.companion.runtime.local

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * A parsed reply has one of two outcomes: run a tool with a string input, or stop with an answer
 * and an optional artifact title.
 */
internal sealed interface LocalAgentToolAction {
    data class CallTool(val toolId: String, val input: String) : LocalAgentToolAction
    data class Final(val answer: String, val artifactTitle: String?) : LocalAgentToolAction

    companion object {
        fun parse(content: String): LocalAgentToolAction {
            // A leading array wins over everything else, so no action key is read. For example,
            // [{"tap":1}] becomes CallTool with input {"steps":[{"tap":1}]}.
            extractJsonArray(content)?.let { planJson ->
                val planObject = JSONObject().put("steps", JSONArray(planJson)).toString()
                return CallTool(
                    toolId = "android_run_mobile_plan",
                    input = planObject,
                )
            }
            // extractJsonObject throws when there is no opening brace or the braces never balance.
            // The JSONObject constructor can also throw JSONException on malformed text.
            val json = JSONObject(extractJsonObject(content))
            val mobilePlanInput = mobilePlanInputString(json)
            // A blank action is inferred by key priority: a detectable plan beats tool keys, which
            // beat answer keys. The name is then trimmed and lowercased, so "Call_Tool " still
            // matches.
            val action = json.optString("action")
                .ifBlank {
                    when {
                        mobilePlanInput != null -> "android_run_mobile_plan"
                        json.has("tool") || json.has("tool_id") || json.has("name") -> "call_tool"
                        json.has("answer") || json.has("content") || json.has("message") -> "final"
                        else -> ""
                    }
                }
                .trim()
                .lowercase(Locale.ROOT)
            return when (action) {
                "call_tool", "tool_call", "tool" -> {
                    // The tool id falls back through tool, tool_id and name, and finally to the
                    // plan tool when the payload holds a plan.
                    val toolId = json.optString("tool")
                        .ifBlank { json.optString("tool_id") }
                        .ifBlank { json.optString("name") }
                        .ifBlank {
                            if (mobilePlanInput != null) "android_run_mobile_plan" else ""
                        }
                    if (toolId.isBlank()) {
                        throw IllegalArgumentException("Tool action is missing a tool id.")
                    }
                    // Input is the first non-empty value among input, arguments, args and
                    // parameters. The extracted plan is used only for the plan tool, and anything
                    // else falls back to an empty string.
                    CallTool(
                        toolId = toolId,
                        input = inputString(json, "input")
                            ?: inputString(json, "arguments")
                            ?: inputString(json, "args")
                            ?: inputString(json, "parameters")
                            ?: (if (toolId == "android_run_mobile_plan") mobilePlanInput else null)
                            ?: "",
                    )
                }
                "mobile_plan",
                "android_run_mobile_plan",
                "run_mobile_plan",
                "run_plan",
                "continue_plan",
                "revised_plan",
                "remaining_plan" -> CallTool(
                    toolId = "android_run_mobile_plan",
                    input = mobilePlanInput ?: json.toString(),
                )
                "final", "done", "complete", "completed", "finish", "answer", "success" -> Final(
                    answer = listOf("answer", "content", "message", "result", "summary", "output")
                        .map { json.optString(it) }
                        .firstOrNull { it.isNotBlank() }
                        ?: json.optString("output"),
                    artifactTitle = json.optString("artifact_title")
                        .ifBlank { json.optString("artifactTitle") }
                        .ifBlank { json.optString("title") }
                        .takeIf { it.isNotBlank() },
                )
                else -> throw IllegalArgumentException("Unsupported action: $action")
            }.also { parsed ->
                if (parsed is Final && parsed.answer.isBlank()) {
                    // This check runs after the when, so any final alias whose answer keys are all
                    // blank fails instead of returning empty text.
                    throw IllegalArgumentException("Final action is missing an answer.")
                }
            }
        }

        private fun mobilePlanInputString(json: JSONObject): String? {
            // Arrays are checked first, so {"plan":[...]} yields a plan directly, while
            // {"plan":{"steps":[...]}} falls through to the nested-object search below.
            firstPlanArray(json, "steps", "plan", "actions", "remaining_steps", "remainingSteps", "revised_steps", "revisedSteps", "next_steps", "nextSteps")?.let { plan ->
                return normalizedMobilePlanObject(json, plan).toString()
            }
            // Only the first nested object present is searched. Its result is returned even when
            // null, so later keys are never tried.
            firstPlanObject(
                json,
                "input",
                "arguments",
                "args",
                "parameters",
                "plan",
                "mobile_plan",
                "mobilePlan",
                "revised_plan",
                "revisedPlan",
                "next_plan",
                "nextPlan",
            )?.let { nested ->
                return mobilePlanInputString(nested)
            }
            return null
        }

        /**
         * Key order is priority order, and a key holding a non-array value is skipped.
         */
        private fun firstPlanArray(json: JSONObject, vararg names: String): JSONArray? =
            names.firstNotNullOfOrNull { name -> json.optJSONArray(name) }

        private fun firstPlanObject(json: JSONObject, vararg names: String): JSONObject? =
            names.firstNotNullOfOrNull { name -> json.optJSONObject(name) }

        /**
         * Builds a fresh object holding the steps plus every non-null option key found at the same
         * level as the array. Both spelling styles are copied as they are, and no key is renamed.
         */
        private fun normalizedMobilePlanObject(json: JSONObject, plan: JSONArray): JSONObject =
            JSONObject().put("steps", plan).apply {
                listOf("anchors", "parameters", "params", "inputs", "variables").forEach { key ->
                    if (json.has(key) && !json.isNull(key)) put(key, json.opt(key))
                }
                listOf(
                    "stopOnFailure",
                    "stop_on_failure",
                    "delayAfterStepMs",
                    "delay_after_step_ms",
                    "stepDelayMs",
                    "step_delay_ms",
                    "attempts",
                    "retries",
                    "retryDelayMs",
                    "retry_delay_ms",
                ).forEach { key ->
                    if (json.has(key) && !json.isNull(key)) put(key, json.opt(key))
                }
            }

        /**
         * Returns the text from the first '{' to its matching '}'. Depth is counted only outside
         * string literals, so quoted braces don't end the scan. For example, ok {"a":"}"} tail
         * yields {"a":"}"}.
         */
        private fun extractJsonObject(content: String): String {
            val trimmed = content.trim()
            val start = trimmed.indexOf('{')
            if (start < 0) throw IllegalArgumentException("Model did not return a JSON action.")
            var depth = 0
            var inString = false
            var escaped = false
            for (index in start until trimmed.length) {
                val char = trimmed[index]
                // Inside a string, a backslash makes the next character literal, so an escaped
                // quote does not close the string.
                if (inString) {
                    if (escaped) {
                        escaped = false
                    } else if (char == '\\') {
                        escaped = true
                    } else if (char == '"') {
                        inString = false
                    }
                    continue
                }
                when (char) {
                    '"' -> inString = true
                    '{' -> depth++
                    '}' -> {
                        depth--
                        if (depth == 0) return trimmed.substring(start, index + 1)
                    }
                }
            }
            // Reached when the text ends while depth is still positive, such as a truncated reply.
            throw IllegalArgumentException("Model JSON action was incomplete.")
        }

        /**
         * Uses the same string-aware scan with brackets, but returns null instead of throwing, so
         * parse can fall back to the object path.
         */
        private fun extractJsonArray(content: String): String? {
            val trimmed = content.trim()
            val start = trimmed.indexOf('[')
            if (start < 0) return null
            // A bare array only counts as a plan when it appears before any object.
            val objectStart = trimmed.indexOf('{').takeIf { it >= 0 } ?: Int.MAX_VALUE
            if (objectStart < start) return null

            var depth = 0
            var inString = false
            var escaped = false
            for (index in start until trimmed.length) {
                val char = trimmed[index]
                if (inString) {
                    if (escaped) {
                        escaped = false
                    } else if (char == '\\') {
                        escaped = true
                    } else if (char == '"') {
                        inString = false
                    }
                    continue
                }
                when (char) {
                    '"' -> inString = true
                    '[' -> depth++
                    ']' -> {
                        depth--
                        if (depth == 0) return trimmed.substring(start, index + 1)
                    }
                }
            }
            // An unbalanced array gives null, so parse moves on to the object path.
            return null
        }

        /**
         * Blank strings become null so the caller's fallback chain moves to the next key. Numbers,
         * booleans and objects are stringified, and other values such as arrays are kept only when
         * their text is non-blank.
         */
        private fun inputString(json: JSONObject, key: String): String? {
            if (!json.has(key) || json.isNull(key)) return null
            return when (val value = json.opt(key)) {
                is String -> value.trim().takeIf { it.isNotBlank() }
                is Number -> value.toString()
                is Boolean -> value.toString()
                is JSONObject -> value.toString()
                null -> null
                else -> value.toString().trim().takeIf { it.isNotBlank() }
            }
        }
    }
}
