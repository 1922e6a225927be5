/*
 * Holds one replay frame's screen evidence together with its recording position and post-action
 * metadata, and serializes it as JSON or as one pipe-joined string. bounded trims and caps the
 * text fields. dedupeKey identifies a frame by its recording position when that is known, and by
 * its path otherwise. The label queries split the fingerprint into labels and count the ones that
 * match.
 */
package ai.dalravex.companion.runtime.local

import org.json.JSONObject

data class DemoReplayVisionFrame(
    val offsetMs: Long?,
    val packageName: String,
    val className: String,
    val method: String,
    val fingerprint: String,
    val path: String,
    val recordingId: String = "",
    val recordingFrameIndex: Int? = null,
    val precedingUnlabeledTouchOffsetMs: Long? = null,
    val stageEligible: Boolean = true,
    val postActionEventId: String = "",
    val postActionType: String = "",
    val postActionCritical: Boolean = false
) {
    /**
     * Nullable numbers are written as JSONObject.NULL, so every key is present even when its value
     * is unset.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("offsetMs", offsetMs ?: JSONObject.NULL)
            .put("packageName", packageName)
            .put("className", className)
            .put("method", method)
            .put("fingerprint", fingerprint)
            .put("path", path)
            .put("recordingId", recordingId)
            .put("recordingFrameIndex", recordingFrameIndex ?: JSONObject.NULL)
            .put("precedingUnlabeledTouchOffsetMs", precedingUnlabeledTouchOffsetMs ?: JSONObject.NULL)
            .put("stageEligible", stageEligible)
            .put("postActionEventId", postActionEventId)
            .put("postActionType", postActionType)
            .put("postActionCritical", postActionCritical)
    }

    /**
     * The field order is fixed, so reordering this list changes every canonical string. A null
     * frame index becomes an empty segment.
     */
    fun canonicalText(): String {
        return listOf(
            offsetMs.orEmptyString(),
            packageName,
            className,
            method,
            fingerprint,
            path,
            recordingId,
            recordingFrameIndex?.toString().orEmpty(),
            precedingUnlabeledTouchOffsetMs.orEmptyString(),
            stageEligible.toString(),
            postActionEventId,
            postActionType,
            postActionCritical.toString()
        ).joinToString("|")
    }

    fun withPath(nextPath: String): DemoReplayVisionFrame = copy(path = nextPath)

    /**
     * For example, recordingId "r1" with index 4 gives "recording:r1:4". A blank id or a null
     * index falls back to the path, so frames that share a path collapse to one key.
     */
    internal fun dedupeKey(): String {
        return if (recordingId.isNotBlank() && recordingFrameIndex != null) {
            "recording:$recordingId:$recordingFrameIndex"
        } else {
            "path:$path"
        }
    }

    /**
     * A negative recordingFrameIndex becomes null, which also sends dedupeKey to its path branch.
     * Offsets and flags pass through unchanged.
     */
    fun bounded(): DemoReplayVisionFrame {
        return copy(
            packageName = packageName.trim().take(120),
            className = className.trim().take(160),
            method = method.trim().take(80),
            fingerprint = fingerprint.trim().take(MAX_FRAME_EVIDENCE_CHARS),
            path = path.trim().take(512),
            recordingId = recordingId.trim().take(96),
            recordingFrameIndex = recordingFrameIndex?.takeIf { it >= 0 },
            postActionEventId = postActionEventId.trim().take(96),
            postActionType = postActionType.trim().take(40)
        )
    }

    /**
     * A fingerprint of exactly 700 characters also qualifies. "a-b" qualifies too, because it has
     * only 2 letters or digits.
     */
    fun needsLocalOcrEvidence(): Boolean {
        val meaningfulCharacters = fingerprint.count { it.isLetterOrDigit() }
        return meaningfulCharacters < MIN_MEANINGFUL_EVIDENCE_CHARS ||
            fingerprint.length == LEGACY_FRAME_EVIDENCE_CHARS ||
            hasOnlyGenericVisualLabels(fingerprint)
    }

    /**
     * Counting tries three stages in order: exact label matches, then prefix-artifact matches for
     * "local_ocr: " fingerprints, then a whole-word search.
     */
    internal fun visibleLabelOccurrenceCount(label: String): Int {
        val wanted = normalizeVisualEvidenceLabel(label)
        if (wanted.isBlank()) return 0
        val labels = fingerprint.replace("local_ocr: ", "", ignoreCase = true)
            .split('|', ',', '\n')
            .map(::normalizeVisualEvidenceLabel)
            .filter { it.isNotBlank() }
        val occurrences = labels.count { it == wanted }
        if (occurrences > 0) return occurrences
        if (fingerprint.startsWith("local_ocr: ", ignoreCase = true)) {
            val artifactOccurrences = labels.count { artifact -> hasShortOcrArtifactPrefixBefore(artifact, wanted) }
            if (artifactOccurrences > 0) return artifactOccurrences
        }
        // With several labels and no match, the result is 0, so the whole-word search never runs
        // across label boundaries.
        if (labels.size > 1) return 0
        // A single label: search the whole normalized fingerprint for whole-word matches.
        val visible = normalizeVisualEvidenceLabel(fingerprint)
        // The lookarounds reject matches that touch a letter or digit, so "ok" is not counted
        // inside "okay".
        return Regex("(?<![\\p{L}\\p{N}])${Regex.escape(wanted)}(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE)
            .findAll(visible)
            .count()
    }

    internal fun hasVisibleLabel(label: String): Boolean = visibleLabelOccurrenceCount(label) > 0

    internal fun visualStateKey(): String {
        return normalizeVisualEvidenceLabel(fingerprint)
    }

    companion object {
        private const val MIN_MEANINGFUL_EVIDENCE_CHARS = 3
        private const val LEGACY_FRAME_EVIDENCE_CHARS = 700
        /**
         * bounded uses this cap for the fingerprint. It is twice LEGACY_FRAME_EVIDENCE_CHARS.
         */
        const val MAX_FRAME_EVIDENCE_CHARS = 1_400
    }
}
