/*
 * MobilePlanStep holds one parsed plan step: its typed fields, the raw step JSON and an optional
 * anchor object. Its getters resolve each target by taking the first non-null field in a fixed
 * priority order. Point and fallback settings are read from the raw step before the anchor.
 * pointInputString turns either object's coordinates into a JSON string for a coordinate tap.
 */
package ai.dalravex.companion.runtime.local

import org.json.JSONObject

internal data class MobilePlanStep(
  val index: Int,
  val action: String,
  val optional: Boolean,
  val raw: JSONObject,
  val anchor: JSONObject?,
  val target: String?,
  val ref: String?,
  val resourceId: String?,
  val text: String?,
  val alternatives: List<String>,
  val role: String?,
  val positionHint: String?,
  val app: String?,
  val uri: String?,
  val key: String?,
  val direction: String?,
  val waitMs: Long,
  val timeoutMs: Long,
  val attempts: Int,
  val retryDelayMs: Long,
  val maxScrolls: Int,
  val replace: Boolean,
  val verifyCondition: String,
) {
  val targetOrText: String?
    get() = target ?: ref ?: text

  val appOrTarget: String?
    get() = app ?: target

  val uriOrTarget: String?
    get() = uri ?: target

  val keyOrTarget: String?
    get() = key ?: target

  val shortLabel: String?
    get() = app ?: uri ?: target ?: ref ?: resourceId ?: key ?: text

  fun orderedTargets(): List<String> {
    // Order is ref, target, alternatives, then text; trimming happens before distinct, so ref "
    // OK" and text "OK" collapse to one "OK", keeping the first position.
    return listOfNotNull(ref, target, *alternatives.toTypedArray(), text)
      .map { it.trim() }
      .filter { it.isNotBlank() }
      .distinct()
  }

  val pointInput: String?
    get() = pointInputString(raw) ?: anchor?.let { anchorJson -> pointInputString(anchorJson) }

  val allowPointFallback: Boolean
    get() {
      // Checks the camelCase key before the snake_case key, and the step before the anchor; a step
      // with neither key allows the fallback.
      if (raw.has("allowPointFallback")) return raw.optBoolean("allowPointFallback", true)
      if (raw.has("allow_point_fallback")) return raw.optBoolean("allow_point_fallback", true)
      val anchorJson = anchor
      if (anchorJson != null && anchorJson.has("allowPointFallback")) {
        return anchorJson.optBoolean("allowPointFallback", true)
      }
      if (anchorJson != null && anchorJson.has("allow_point_fallback")) {
        return anchorJson.optBoolean("allow_point_fallback", true)
      }
      return true
    }

  val inputFallbackTarget: String?
    get() = (target ?: ref ?: resourceId ?: alternatives.firstOrNull())?.trim()?.ifBlank { null }
}

/**
 * Point of a step or anchor as the input of a coordinate tap: absolute x/y first, then
 * xRatio/yRatio of the screen. Null when neither pair is complete.
 */
internal fun pointInputString(json: JSONObject): String? {
  val x = json.optNullableNumber("x")
  val y = json.optNullableNumber("y")
  if (x != null && y != null) {
    // Absolute coordinates are truncated toward zero, so 12.9 becomes 12, while ratios stay
    // fractional.
    return JSONObject().put("x", x.toInt()).put("y", y.toInt()).toString()
  }
  val xRatio = json.optNullableNumber("xRatio")
  val yRatio = json.optNullableNumber("yRatio")
  if (xRatio != null && yRatio != null) {
    return JSONObject().put("xRatio", xRatio).put("yRatio", yRatio).toString()
  }
  return null
}

private fun JSONObject.optNullableNumber(key: String): Double? {
  if (!has(key) || isNull(key)) return null
  // optDouble yields NaN for a value that is not numeric, so such a value counts as absent.
  return optDouble(key).takeUnless { it.isNaN() }
}
