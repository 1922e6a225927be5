/*
 * Runs local OCR on replay frames that lack OCR evidence or sit on a visual transition boundary,
 * and merges the text into each frame's fingerprint. Frames are picked from the prompt frames,
 * then matched to the full vision frame list by dedupe key, so every frame sharing a chosen key is
 * read.
 */
package ai.dalravex.companion.runtime.local

import android.content.Context

class DemoReplayEvidenceEnricher(context: Context) {
    private val ocrReader = LocalOcrReader(context.applicationContext)

    suspend fun enrich(evidence: DemoReplayEvidence): DemoReplayEvidence {
        val boundaryFrameKeys = evidence.visualTransitionBoundaryFrameKeys
        // Frames that need OCR, plus transition boundary frames that have no local OCR evidence yet.
        val promptVisionFrameKeys = evidence.promptVisionFrames
            .asSequence()
            .filter { frame ->
                frame.needsLocalOcrEvidence() ||
                    (frame.dedupeKey() in boundaryFrameKeys && !frame.hasLocalOcrEvidence())
            }
            .map { it.dedupeKey() }
            .toSet()
        // Returning here leaves the evidence untouched and also skips the bounded and
        // terminal-state steps.
        if (promptVisionFrameKeys.isEmpty()) return evidence

        val enrichedFrames = evidence.visionFrames.map { frame ->
            if (frame.dedupeKey() !in promptVisionFrameKeys) {
                return@map frame
            }

            // A failed OCR read becomes an empty string, so one bad frame doesn't abort enrichment
            // of the rest.
            val localOcrEvidence = runCatching {
                ocrReader.readDemoFrame(frame.path)
            }.getOrDefault("").toDemoFrameOcrEvidence()
            if (localOcrEvidence.isBlank()) {
                frame
            } else {
                frame.copy(
                    fingerprint = mergeDemoFrameEvidence(frame.fingerprint, localOcrEvidence)
                )
            }
        }

        return evidence
            .copy(visionFrames = enrichedFrames)
            .bounded()
            .withTerminalVisualStateEvidence()
    }
}
