/*
 * Stores, caps, merges and projects the evidence of recorded demos for a model prompt.
 * DemoReplayEvidence holds text fields and screenshot frames; bounded() caps them, mergedWith()
 * joins recordings with the additional-demo marker, and toJson()/fromJson() persist them. The
 * prompt projections redact account identity before compacting. Frame selection and visual
 * transitions tie action packets to frame groups through a recording ordinal: the number of
 * markers before a packet is matched with the order in which each recording key first appears
 * among the frames. withTerminalVisualStateEvidence() appends final-screenshot and transient-label
 * lines to the final state text.
 */
package ai.dalravex.companion.runtime.local

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable, size-capped replay evidence of one or more recorded demos. The raw text fields keep
 * what the trace produced; the *ForPrompt projections redact account identity and compact the
 * text for a model prompt, so the stored evidence itself stays complete up to its caps.
 */
data class DemoReplayEvidence(
  val goal: String,
  val primaryPackage: String,
  val workflowPackages: List<String>,
  val packageSequence: List<String>,
  val traceDigest: String,
  val actionEvidence: String,
  val capturedEvents: String,
  val compactTransitions: String,
  val compactTimeline: String,
  val finalExternalStateEvidence: String,
  val visionFrames: List<DemoReplayVisionFrame>,
  val createdAt: Long,
  val fastPathDiagnostic: DemoFastPathDiagnostic? = null,
) {
  /**
   * Declared in the body, so copy(), equals() and hashCode() never see it, and it always reads
   * SCHEMA_VERSION.
   */
  val schemaVersion: Int
    get() = SCHEMA_VERSION

  /**
   * SHA-256 over the evidence text and every frame's canonical text. The goal, creation time and
   * fast-path diagnostic are left out, so refining a draft does not change the fingerprint.
   */
  val fingerprint: String
    get() {
      // Fields are joined in this fixed order with newlines. Reordering them or adding one changes
      // the fingerprint of every stored evidence.
      val canonical = (
        listOf(
          primaryPackage,
          workflowPackages.joinToString(","),
          packageSequence.joinToString(","),
          traceDigest,
          actionEvidence,
          capturedEvents,
          compactTransitions,
          compactTimeline,
          finalExternalStateEvidence,
        ) + visionFrames.map { it.canonicalText() }
        ).joinToString("\n")
      // Each byte becomes two lowercase hex digits, which gives a 64-character string for the
      // 32-byte digest.
      return MessageDigest.getInstance("SHA-256")
        .digest(canonical.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
    }

  /** Frames that the model prompt shows, critical ones and representative context, in order. */
  val promptVisionFrames: List<DemoReplayVisionFrame>
    get() = modelPromptVisionFrames().map { it.frame }

  /** Dedupe keys of every frame that bounds or lies inside an auditable visual transition. */
  val visualTransitionBoundaryFrameKeys: Set<String>
    get() = visualTransitions()
      .flatMap { transition -> listOf(transition.before, transition.after) + transition.intermediateFrames }
      .mapTo(linkedSetOf()) { it.dedupeKey() }

  /**
   * The schema version is written here but fromJson() does not read it. A missing diagnostic is
   * written as JSON null rather than left out.
   */
  fun toJson(): JSONObject =
    JSONObject()
      .put("schemaVersion", schemaVersion)
      .put("goal", goal)
      .put("primaryPackage", primaryPackage)
      .put("workflowPackages", JSONArray(workflowPackages))
      .put("packageSequence", JSONArray(packageSequence))
      .put("traceDigest", traceDigest)
      .put("actionEvidence", actionEvidence)
      .put("capturedEvents", capturedEvents)
      .put("compactTransitions", compactTransitions)
      .put("compactTimeline", compactTimeline)
      .put("finalExternalStateEvidence", finalExternalStateEvidence)
      .put("visionFrames", JSONArray(visionFrames.map { it.toJson() }))
      .put("createdAt", createdAt)
      .put("fastPathDiagnostic", fastPathDiagnostic?.toJson() ?: JSONObject.NULL)

  /**
   * Trims and caps every field. Frames over the cap keep every critical post-action frame and an
   * even chronological spread of the others, in their original order.
   */
  fun bounded(): DemoReplayEvidence =
    copy(
      goal = goal.trim().take(MAX_GOAL_CHARS),
      primaryPackage = primaryPackage.trim().take(MAX_PACKAGE_CHARS),
      workflowPackages = workflowPackages
        .map { it.trim().take(MAX_PACKAGE_CHARS) }
        .filter { it.isNotBlank() }
        .distinct()
        .take(MAX_WORKFLOW_PACKAGES),
      packageSequence = packageSequence
        .map { it.trim().take(MAX_PACKAGE_CHARS) }
        .filter { it.isNotBlank() }
        .collapseAdjacent()
        .take(MAX_PACKAGE_SEQUENCE),
      traceDigest = traceDigest.compactEvidence(MAX_TRACE_DIGEST_CHARS),
      actionEvidence = actionEvidence.compactDemoActionEvidence(MAX_ACTION_EVIDENCE_CHARS),
      capturedEvents = capturedEvents.compactEveryEvidenceLine(MAX_CAPTURED_EVENTS_CHARS),
      compactTransitions = compactTransitions.compactEveryEvidenceLine(MAX_COMPACT_TRANSITIONS_CHARS),
      compactTimeline = compactTimeline.compactChronologicalEvidence(MAX_COMPACT_TIMELINE_CHARS),
      finalExternalStateEvidence = finalExternalStateEvidence.compactEvidence(MAX_FINAL_STATE_CHARS),
      visionFrames = visionFrames
        .map { it.bounded() }
        .filter { it.path.isNotBlank() }
        .distinctBy { it.dedupeKey() }
        .boundedVisionFrames(MAX_VISION_FRAMES),
      fastPathDiagnostic = fastPathDiagnostic?.bounded(),
    )

  /**
   * Appends another recording's evidence after this one. Text fields are joined with the
   * additional-demo marker, so each recording keeps its own ordinal; this goal and primary
   * package win when set.
   */
  fun mergedWith(other: DemoReplayEvidence): DemoReplayEvidence =
    DemoReplayEvidence(
      goal = goal.ifBlank { other.goal },
      primaryPackage = primaryPackage.ifBlank { other.primaryPackage },
      workflowPackages = (workflowPackages + other.workflowPackages).distinct(),
      packageSequence = (packageSequence + other.packageSequence).collapseAdjacent(),
      traceDigest = mergeEvidenceText(traceDigest, other.traceDigest, MAX_TRACE_DIGEST_CHARS),
      actionEvidence = mergeActionEvidenceText(actionEvidence, other.actionEvidence, MAX_ACTION_EVIDENCE_CHARS),
      capturedEvents = mergeRecordedEventText(capturedEvents, other.capturedEvents, MAX_CAPTURED_EVENTS_CHARS),
      compactTransitions = mergeRecordedEventText(
        first = compactTransitions,
        second = other.compactTransitions,
        maxChars = MAX_COMPACT_TRANSITIONS_CHARS,
      ),
      compactTimeline = mergeChronologicalEvidenceText(
        first = compactTimeline,
        second = other.compactTimeline,
        maxChars = MAX_COMPACT_TIMELINE_CHARS,
      ),
      finalExternalStateEvidence = mergeEvidenceText(
        first = finalExternalStateEvidence,
        second = other.finalExternalStateEvidence,
        maxChars = MAX_FINAL_STATE_CHARS,
      ),
      visionFrames = mergeVisionFrames(visionFrames, other.visionFrames),
      createdAt = maxOf(createdAt, other.createdAt),
      fastPathDiagnostic = other.fastPathDiagnostic ?: fastPathDiagnostic,
    ).bounded()

  /**
   * Redaction runs before compaction so the regexes see whole matches before an ellipsis can split
   * an address or account line.
   */
  fun traceDigestForPrompt(): String =
    traceDigest.redactDemoPromptAccountIdentity().compactEvidence(PROMPT_TRACE_DIGEST_CHARS)

  /** Only packets of critical actions are kept; consecutive typing and paired taps collapse. */
  fun actionEvidenceForPrompt(limit: Int = PROMPT_ACTION_EVIDENCE_CHARS): String =
    filterNonCriticalDemoActionPackets(actionEvidence.redactDemoPromptAccountIdentity())
      .compactDemoActionEvidence(limit)

  /**
   * Candidate lines are unwrapped and noise lines dropped before the line budget is applied; see
   * compactRecordedEventsForPrompt.
   */
  fun capturedEventsForPrompt(limit: Int = PROMPT_CAPTURED_EVENTS_CHARS): String =
    capturedEvents.redactDemoPromptAccountIdentity().compactRecordedEventsForPrompt(limit)

  /**
   * Every nonblank line survives and gets an equal share of the budget, so no transition is
   * dropped outright.
   */
  fun compactTransitionsForPrompt(): String =
    compactTransitions.redactDemoPromptAccountIdentity().compactEveryEvidenceLine(PROMPT_COMPACT_TRANSITIONS_CHARS)

  /**
   * Unlike the other projections, the timeline is thinned by sampling whole lines evenly, not by
   * shortening each line.
   */
  fun compactTimelineForPrompt(): String =
    compactTimeline.redactDemoPromptAccountIdentity().compactChronologicalEvidence(PROMPT_COMPACT_TIMELINE_CHARS)

  /**
   * A multi-line final state is compacted per line, and a single line is shortened in the middle
   * with an ellipsis.
   */
  fun finalExternalStateEvidenceForPrompt(): String =
    finalExternalStateEvidence.redactDemoPromptAccountIdentity().compactEvidence(PROMPT_FINAL_STATE_CHARS)

  /**
   * Frames come back in the order of their index in visionFrames, not grouped by recording or
   * role.
   */
  internal fun modelPromptVisionFrames(): List<DemoReplayPromptVisionFrame> = promptVisionSelection().frames

  /**
   * Recomputes the whole selection on each call and keeps only the frames whose id was marked
   * critical.
   */
  internal fun modelPromptCriticalVisionFrames(): List<DemoReplayPromptVisionFrame> {
    val selection = promptVisionSelection()
    return selection.frames.filter { it.id in selection.criticalFrameIds }
  }

  /** One "local path:" line per selected frame, in caption order, for image attachment. */
  fun visionSourceText(): String =
    modelPromptVisionFrames().joinToString("\n") { "local path: ${it.frame.path}" }

  /**
   * Captions of the selected frames. Without attached images each caption carries the frame's
   * full text evidence instead of a summary.
   */
  fun visionFrameLines(imagesAttached: Boolean): String {
    // One selection feeds the ids, roles and boundary positions, so they stay consistent within
    // the caption block.
    val selection = promptVisionSelection()
    // With images attached, each caption gets 600 chars of text. Without images it gets the
    // frame's full evidence cap, because the text is all the model sees.
    val evidenceChars = if (imagesAttached) {
      PROMPT_FRAME_EVIDENCE_CHARS
    } else {
      DemoReplayVisionFrame.MAX_FRAME_EVIDENCE_CHARS
    }
    // index is the position within the selection. actionBoundaryIndices holds positions, not
    // indices in visionFrames, so the two line up here.
    return selection.frames.mapIndexed { index, promptFrame ->
      val frame = promptFrame.frame
      buildString {
        // Ids come from the frame's index in visionFrames, so a selection of the third and seventh
        // frames shows frame_3 and frame_7 with the gap kept.
        append("- ").append(promptFrame.id)
        append(" role=").append(if (promptFrame.id in selection.criticalFrameIds) "critical" else "context")
        append("; recording=").append(frame.promptRecordingKey())
        // The in-recording index follows the recording key directly, for example
        // legacy-recording#4.
        frame.recordingFrameIndex?.let { append('#').append(it) }
        append("; ").append(frame.offsetMs?.let { "+${it}ms" } ?: "unknown offset")
        append("; ").append(frame.packageName).append(' ').append(frame.className)
        // Blank post-action types and the unretained placeholder add nothing, so they are left out
        // of the caption.
        frame.postActionType
          .takeIf { it.isNotBlank() && it != UNRETAINED_POST_ACTION_TYPE }
          ?.let { append("; after_action=").append(it) }
        if (index in selection.actionBoundaryIndices) append("; action_boundary")
        frame.precedingUnlabeledTouchOffsetMs?.let { append("; unlabeled_touch=+").append(it).append("ms") }
        append("; image=").append(if (imagesAttached) "attached" else "omitted")
        // Frame text passes through account redaction here, because fingerprints can carry the
        // same identity lines as the trace.
        append("; evidence: ").append(frame.promptFingerprintSummary(evidenceChars))
      }
    }.joinToString("\n")
  }

  /** Listed transitions and chains with the labels that may ground one tap and its checkpoint. */
  fun visualTransitionLines(): String =
    visualTransitions().joinToString("\n") { transition ->
      val beforeLabels = transition.before.stableSurfaceLabels()
      // Only labels the before frame lacked are listed as new, up to 12, in the order they appear
      // in the after frame's text.
      val newAfterLabels = transition.after.promptVisibleEvidenceLabels()
        .filterNot { it.normalized in beforeLabels }
        .take(MAX_TRANSITION_LINE_LABELS)
      // The before labels are listed unfiltered, while after labels are shown only when they
      // differ from them.
      val beforeVisible = transition.before.promptVisibleEvidenceLabels().take(MAX_TRANSITION_LINE_LABELS)
      buildString {
        append("- ").append(transition.id).append(": ")
        append(transition.beforeFrameId).append(" -> ").append(transition.afterFrameId)
        if (transition.intermediateFrameIds.isNotEmpty()) {
          append(" (continuous chain via ").append(transition.intermediateFrameIds.joinToString(", ")).append(')')
        }
        append("; package=").append(transition.after.packageName)
        // Both offsets are non-null for every listed transition, because candidates are built only
        // when the before and after frames both have offsets.
        append("; window=+").append(transition.before.offsetMs).append("ms to +").append(transition.after.offsetMs).append("ms")
        append("; gap=").append(transition.gapMs).append("ms")
        transition.touchOffsetMs?.let { append("; unlabeled_touch=+").append(it).append("ms") }
        append("\n  before visible: ")
        append(beforeVisible.joinToString(", ") { it.text.quoteForEvidence() }.ifBlank { "none" })
        append("\n  new after visible: ")
        append(newAfterLabels.joinToString(", ") { it.text.quoteForEvidence() }.ifBlank { "none" })
      }.redactDemoPromptAccountIdentity()
    }

  /**
   * Rebuilds every transition on each lookup. The id is matched after trimming and ignoring case,
   * so " TRANSITION_3_6" finds transition_3_6. A blank id gives null.
   */
  fun visualTransition(id: String): DemoReplayVisualTransition? {
    val wanted = id.trim()
    if (wanted.isBlank()) return null
    return visualTransitions().firstOrNull { it.id.equals(wanted, ignoreCase = true) }
  }

  /**
   * Unlabeled touches between two frames of the same recording and package that visibly changed
   * the screen. Frames after the touch form a run; the transition ends at the last frame of that
   * run inside the gap window, and the frames between stay as an ordered chain.
   */
  internal fun visualTransitions(): List<DemoReplayVisualTransition> {
    // Each offset carries the recording ordinal counted from additional-demo markers in the action
    // evidence.
    val recordedActions = promptCriticalActionOffsets(actionEvidence)
    return visionFrames
      .withIndex()
      .groupBy { it.value.promptRecordingKey() }
      .values
      .flatMapIndexed { recordingOrdinal, recording ->
        recording
          .sortedBy { it.value.offsetMs ?: Long.MAX_VALUE }
          .visualTransitionCandidates(
            semanticActionOffsets = recordedActions
              .filter { it.recordingOrdinal == recordingOrdinal && it.type != UNLABELED_TOUCH_ACTION_TYPE }
              .map { it.offsetMs },
          )
      }
      .distinctBy { it.beforeIndex to it.afterIndex }
      .map { candidate ->
        // Candidates always carry both offsets; frames strictly between them are the chain.
        val window = (candidate.before.offsetMs ?: 0L) + 1 until (candidate.after.offsetMs ?: 0L)
        // Chain frames are taken from visionFrames in their stored order. They are filtered only
        // by recording key and by an offset strictly inside the window, not by package.
        val intermediate = visionFrames
          .withIndex()
          .filter { (_, frame) ->
            frame.promptRecordingKey() == candidate.after.promptRecordingKey() &&
              frame.offsetMs?.let { it in window } == true
          }
        // Ids are 1-based on both ends. Frames at indices 2 and 5 give transition_3_6, which
        // matches the caption ids frame_3 and frame_6.
        DemoReplayVisualTransition(
          id = "transition_${candidate.beforeIndex + 1}_${candidate.afterIndex + 1}",
          beforeFrameId = promptFrameId(candidate.beforeIndex),
          afterFrameId = promptFrameId(candidate.afterIndex),
          beforeIndex = candidate.beforeIndex,
          afterIndex = candidate.afterIndex,
          before = candidate.before,
          after = candidate.after,
          touchOffsetMs = candidate.touchOffsetMs,
          gapMs = candidate.gapMs,
          intermediateFrameIds = intermediate.map { promptFrameId(it.index) },
          intermediateFrames = intermediate.map { it.value },
        )
      }
  }

  /**
   * Critical frames: post-action frames, the frames around each critical recorded action, every
   * visual transition frame and the last frame of each recording. Up to MAX_PROMPT_CONTEXT_FRAMES
   * other frames are spread evenly as context.
   */
  private fun promptVisionSelection(): DemoReplayPromptVisionSelection {
    // With no frames there is nothing to select, and the empty selection keeps every caller's
    // output empty.
    if (visionFrames.isEmpty()) {
      return DemoReplayPromptVisionSelection(frames = emptyList(), criticalFrameIds = emptySet(), actionBoundaryIndices = emptySet())
    }
    val indexed = visionFrames.withIndex().toList()
    // Recordings are listed in the order their key first appears among the frames, which is the
    // ordinal used by promptCriticalActionOffsets. Frames without an offset sort last in each
    // recording.
    val recordings = indexed
      .groupBy { it.value.promptRecordingKey() }
      .values
      .map { recording -> recording.sortedBy { it.value.offsetMs ?: Long.MAX_VALUE } }
    val critical = mutableSetOf<Int>()
    val actionBoundaries = mutableSetOf<Int>()
    // Frames already tagged as critical post-action captures count as critical and as action
    // boundaries.
    indexed.filter { it.value.postActionCritical }.forEach {
      critical += it.index
      actionBoundaries += it.index
    }
    // An ordinal with no matching recording skips the action. For frames at +100, +900 and +1500
    // and an action at +1000, +900 becomes critical as the state before, and +1500 becomes
    // critical and an action boundary.
    promptCriticalActionOffsets(actionEvidence).forEach { action ->
      val recording = recordings.getOrNull(action.recordingOrdinal) ?: return@forEach
      recording.lastOrNull { frame -> frame.value.offsetMs?.let { it <= action.offsetMs } == true }
        ?.let { critical += it.index }
      recording.firstOrNull { frame -> frame.value.offsetMs?.let { it > action.offsetMs } == true }
        ?.let {
          critical += it.index
          actionBoundaries += it.index
        }
    }
    // Matched by dedupe key, so any frame sharing a key with a transition frame is marked as well.
    val transitionKeys = visualTransitionBoundaryFrameKeys
    indexed.filter { it.value.dedupeKey() in transitionKeys }.forEach { critical += it.index }
    // The last frame after sorting is kept. If the recording holds a frame without an offset, that
    // frame is the one marked.
    recordings.forEach { recording -> recording.lastOrNull()?.let { critical += it.index } }
    // Context frames are spread evenly over the non-critical frames in stored order. With 30
    // candidates and a cap of 12, the picks include the first and the last.
    val context = indexed
      .filterNot { it.index in critical }
      .selectChronologicalFrames(MAX_PROMPT_CONTEXT_FRAMES)
      .map { it.index }
    // Sorting the merged indices restores stored order, so critical and context frames interleave
    // chronologically.
    val selectedIndices = (critical + context).sorted()
    return DemoReplayPromptVisionSelection(
      frames = selectedIndices.map { DemoReplayPromptVisionFrame(id = promptFrameId(it), frame = visionFrames[it]) },
      criticalFrameIds = critical.mapTo(mutableSetOf(), ::promptFrameId),
      actionBoundaryIndices = selectedIndices
        .withIndex()
        .filter { it.value in actionBoundaries }
        .mapTo(mutableSetOf()) { it.index },
    )
  }

  companion object {
    const val SCHEMA_VERSION = 1

    /** A null object gives null; the result is always bounded. */
    fun fromJson(json: JSONObject?): DemoReplayEvidence? {
      // Missing strings read as empty, a missing createdAt as 0, and a missing or null diagnostic
      // as null. The bounded() call applies the same caps as freshly recorded evidence.
      if (json == null) return null
      return DemoReplayEvidence(
        goal = json.optString("goal"),
        primaryPackage = json.optString("primaryPackage"),
        workflowPackages = json.optJSONArray("workflowPackages").toStringList(),
        packageSequence = json.optJSONArray("packageSequence").toStringList(),
        traceDigest = json.optString("traceDigest"),
        actionEvidence = json.optString("actionEvidence"),
        capturedEvents = json.optString("capturedEvents"),
        compactTransitions = json.optString("compactTransitions"),
        compactTimeline = json.optString("compactTimeline"),
        finalExternalStateEvidence = json.optString("finalExternalStateEvidence"),
        visionFrames = json.optJSONArray("visionFrames").toVisionFrames(),
        createdAt = json.optLong("createdAt"),
        fastPathDiagnostic = DemoFastPathDiagnostic.fromJson(json.optJSONObject("fastPathDiagnostic")),
      ).bounded()
    }
  }
}

/**
 * Frame ids are 1-based, so index 0 is frame_1.
 */
private fun promptFrameId(index: Int): String = "frame_${index + 1}"

/**
 * Below the cap the list is returned unchanged. Otherwise critical frames are kept first, up to
 * the cap, and the remaining slots spread over the rest. Of 200 frames with 30 critical and a cap
 * of 160, 130 context frames are sampled from 170.
 */
private fun List<DemoReplayVisionFrame>.boundedVisionFrames(limit: Int): List<DemoReplayVisionFrame> {
  if (size <= limit) return this
  val critical = filter { it.postActionCritical }.take(limit)
  val context = filterNot { it.postActionCritical }.selectChronologicalFrames(limit - critical.size)
  // Selection is resolved through dedupe keys, and filter() then restores the original order of
  // the kept frames.
  val kept = (critical + context).mapTo(mutableSetOf()) { it.dedupeKey() }
  return filter { it.dedupeKey() in kept }
}

/**
 * Runs of frames that follow one unlabeled touch, each paired with the frame before the run. A
 * frame after another semantic action ends the run, and a recorded semantic action inside the
 * window rules the transition out, since either could be the cause. The transition must change
 * the visual state; a one-frame end state that is gone in the next frame counts only when one of
 * its new labels semantically matches a label of the before frame.
 */
private fun List<IndexedValue<DemoReplayVisionFrame>>.visualTransitionCandidates(
  semanticActionOffsets: List<Long>,
): List<DemoReplayVisualTransitionCandidate> {
  val candidates = mutableListOf<DemoReplayVisualTransitionCandidate>()
  // The run search starts at the second frame, because every transition needs a frame before its
  // first touched frame.
  var start = 1
  while (start < size) {
    val touch = this[start].value.precedingUnlabeledTouchOffsetMs
    val beforeFrame = this[start - 1].value
    // A frame starts a run only when it has a touch offset that its predecessor does not share. A
    // frame sharing the previous touch continues a run that already started.
    if (touch == null || beforeFrame.precedingUnlabeledTouchOffsetMs == touch) {
      start++
      continue
    }
    var end = start
    // The run grows while the following frames report the same touch offset.
    while (end + 1 < size && this[end + 1].value.precedingUnlabeledTouchOffsetMs == touch) end++
    val before = this[start - 1]
    val run = subList(start, end + 1)
    val beforeOffset = before.value.offsetMs
    // The after frame must stay in the before frame's package and come before any critical
    // post-action frame that is not itself a touch end. Of those frames it is the last one 1 to
    // 4000 ms after the before frame. With before at +1000 and a run at +1200, +2500 and +5600,
    // the after frame is +2500.
    val after = run
      .takeWhile { it.value.packageName == before.value.packageName }
      .takeWhile { !it.value.postActionCritical || it.value.postActionType == UNLABELED_TOUCH_ACTION_TYPE }
      .lastOrNull { frame ->
        val offset = frame.value.offsetMs ?: return@lastOrNull false
        beforeOffset != null && offset - beforeOffset in 1..MAX_VISUAL_TRANSITION_GAP_MS
      }
    // A semantic action in (before, after] disqualifies the pair. next is the frame that follows
    // after in the sorted recording, which is null when after is last.
    if (after != null &&
      beforeOffset != null &&
      semanticActionOffsets.none { it > beforeOffset && it <= (after.value.offsetMs ?: beforeOffset) } &&
      before.value.visualStateKey() != after.value.visualStateKey() &&
      !after.value.isUnmatchedTransientEndState(before = before.value, next = getOrNull(indexOf(after) + 1)?.value)
    ) {
      candidates += DemoReplayVisualTransitionCandidate(
        beforeIndex = before.index,
        afterIndex = after.index,
        before = before.value,
        after = after.value,
        touchOffsetMs = touch,
        gapMs = (after.value.offsetMs ?: beforeOffset) - beforeOffset,
      )
    }
    // Scanning resumes after the whole run, so each touch yields at most one candidate.
    start = end + 1
  }
  return candidates
}

/**
 * Returns true only for a one-frame flash: the next frame exists in the same package, none of
 * after's new labels survive into it, and none of them strongly overlaps a label of the before
 * frame.
 */
private fun DemoReplayVisionFrame.isUnmatchedTransientEndState(
  before: DemoReplayVisionFrame,
  next: DemoReplayVisionFrame?,
): Boolean {
  // Without a next frame in the same package there is nothing to show that the state vanished, so
  // the frame is not treated as transient.
  if (next == null || next.packageName != packageName) return false
  val beforeLabels = before.stableSurfaceLabels()
  val newLabels = promptVisibleEvidenceLabels().filterNot { it.normalized in beforeLabels }
  // An after frame with no new labels cannot be an unmatched transient, since the check rests on
  // its new labels.
  if (newLabels.isEmpty()) return false
  val nextLabels = next.stableSurfaceLabels()
  if (newLabels.any { it.normalized in nextLabels }) return false
  return newLabels.none { label -> beforeLabels.any { hasStrongSemanticTokenOverlap(label.normalized, it) } }
}

/**
 * The prefix check ignores case, matching how the prefix is stripped elsewhere.
 */
internal fun DemoReplayVisionFrame.hasLocalOcrEvidence(): Boolean =
  fingerprint.startsWith(LOCAL_OCR_PREFIX, ignoreCase = true)

/**
 * Labels from the OCR text come before existing ones, and the dedupe keeps the first spelling, so
 * OCR wording wins when the two differ only in case, spacing or punctuation.
 */
internal fun mergeDemoFrameEvidence(existing: String, ocr: String): String {
  val labels = sequenceOf(ocr, existing)
    .flatMap { evidence ->
      evidence
        .replace(LOCAL_OCR_PREFIX, "", ignoreCase = true)
        .splitToSequence('|', ',', '\n')
    }
    .map(::normalizeEvidenceLabel)
    .filter { it.any(Char::isLetterOrDigit) }
    .distinctBy(::evidenceLabelDedupeKey)
    .toList()
  // When neither side yields a label with a letter or digit, the existing text is returned, or the
  // OCR text when existing is blank.
  if (labels.isEmpty()) return existing.ifBlank { ocr }
  // 1389 chars of labels plus the 11-char prefix gives 1400, the fingerprint cap that
  // toVisionFrames applies when reading frames.
  return "$LOCAL_OCR_PREFIX${labels.joinToString(separator = "|").take(1389)}"
}

private fun normalizeEvidenceLabel(text: String): String =
  text.replace(Regex("\\s+"), " ").trim()

// Labels that differ only in case, spacing or surrounding punctuation count as one.
private fun evidenceLabelDedupeKey(label: String): String = normalizeVisualEvidenceLabel(label)

/**
 * Returns this whenever any step finds nothing usable. Otherwise it returns a bounded copy whose
 * final state ends with a transient line and a final-screenshot line.
 */
internal fun DemoReplayEvidence.withTerminalVisualStateEvidence(): DemoReplayEvidence {
  if (finalExternalStateEvidence.isBlank()) return this
  // Only the last observed entry counts. Group 1 is the millisecond offset and group 2 the package
  // token that follows it.
  val observedMatch = FINAL_EXTERNAL_STATE_OBSERVED.findAll(finalExternalStateEvidence).lastOrNull() ?: return this
  val finalOffsetMs = observedMatch.groupValues[1].toLongOrNull() ?: return this
  val finalPackage = observedMatch.groupValues[2]
  // Counts the marker lines before the match. One marker gives ordinal 1, the second recording.
  val recordingOrdinal = finalExternalStateEvidence
    .take(observedMatch.range.first)
    .lineSequence()
    .count { it.trim() == ADDITIONAL_DEMO_MARKER }
  // If the ordinal has no recording group, or that group is empty, all frames are searched
  // instead.
  val sameRecordingFrames = visionFrames
    .groupBy { it.promptRecordingKey() }
    .values
    .toList()
    .getOrNull(recordingOrdinal)
    .orEmpty()
    .ifEmpty { visionFrames }
    .sortedBy { it.offsetMs ?: Long.MAX_VALUE }
  val samePackageFrames = sameRecordingFrames
    .filter { it.packageName == finalPackage && it.offsetMs != null }
  // Prefers the first frame at or after the observed offset. For an observed offset of +5000 and
  // frames at +3500 and +4200, it falls back to +4200, 800 ms earlier. A lone frame at +2500, 2500
  // ms earlier, gives no match.
  val finalFrame = samePackageFrames.firstOrNull { (it.offsetMs ?: -1L) >= finalOffsetMs }
    // Otherwise use the latest frame captured shortly before the observed offset.
    ?: samePackageFrames.lastOrNull { frame ->
      val frameOffset = frame.offsetMs ?: return@lastOrNull false
      finalOffsetMs - frameOffset in 0..MAX_FINAL_SCREENSHOT_PRECEDING_GAP_MS
    }
    ?: return this
  val finalFrameOffsetMs = finalFrame.offsetMs ?: return this
  val finalFrameHasLocalOcr = finalFrame.fingerprint.startsWith(LOCAL_OCR_PREFIX, ignoreCase = true)
  // Previously appended lines are dropped first, so a repeated call replaces them instead of
  // stacking them. When the final frame has local OCR, older label lines are dropped too, since
  // the new OCR line supersedes them.
  val visualLines = finalExternalStateEvidence
    .lineSequence()
    .filterNot { it.startsWith(FINAL_SCREENSHOT_EVIDENCE_PREFIX) }
    .filterNot { it.startsWith(TERMINAL_TRANSIENT_EVIDENCE_PREFIX) }
    .filterNot {
      finalFrameHasLocalOcr && (
        it.startsWith("- visible labels:") ||
          it.startsWith("- visible candidates:")
      )
    }
    .toList()
  // A fingerprint with fewer than three letters or digits gives no final-screenshot line.
  val finalVisual = finalFrame.fingerprint
    .takeIf { it.count(Char::isLetterOrDigit) >= 3 }
    ?.let {
      "$FINAL_SCREENSHOT_EVIDENCE_PREFIX+$finalFrameOffsetMs" + "ms " +
        "${finalFrame.packageName} ${finalFrame.className}; ${it.demoVisionEvidenceSummary(900)}"
    }
  // Takes the latest boundary action of the same recording at or before the final frame. Focus and
  // scroll are not boundary types.
  val preActionOffsetMs = promptCriticalActionOffsets(actionEvidence)
    .asSequence()
    .filter {
      it.recordingOrdinal == recordingOrdinal &&
        it.type in TERMINAL_EVIDENCE_BOUNDARY_ACTION_TYPES &&
        it.offsetMs <= finalFrameOffsetMs
    }
    .maxByOrNull { it.offsetMs }
    ?.offsetMs
  // The window starts at that action but never more than 8000 ms before the final frame. For a
  // final frame at +20000, an action at +9000 gives +12000, an action at +15000 gives +15000, and
  // no action gives +12000.
  val windowStartMs = (preActionOffsetMs ?: (finalFrameOffsetMs - MAX_TERMINAL_EVIDENCE_WINDOW_MS))
    .coerceAtLeast(finalFrameOffsetMs - MAX_TERMINAL_EVIDENCE_WINDOW_MS)
  // The last same-package frame at or before the action shows what was on screen before it, so its
  // labels are not reported as transient.
  val beforeActionFrame = preActionOffsetMs?.let { actionOffset ->
    samePackageFrames.lastOrNull { frame -> frame.offsetMs?.let { it <= actionOffset } == true }
  }
  val terminalTransientLine = terminalTransientEvidenceLine(
    frames = samePackageFrames.filter { frame ->
      val offset = frame.offsetMs ?: return@filter false
      offset in windowStartMs..finalFrameOffsetMs
    },
    finalFrame = finalFrame,
    beforeActionFrame = beforeActionFrame,
  )
  // The transient line goes before the final-screenshot line. With neither present, the evidence
  // is returned unchanged.
  val appendedVisual = listOfNotNull(terminalTransientLine, finalVisual)
  if (appendedVisual.isEmpty()) return this
  // Re-bounding keeps the appended lines within the final-state cap.
  return copy(finalExternalStateEvidence = (visualLines + appendedVisual).joinToString("\n"))
    .bounded()
}

/**
 * Labels need at least three letters. Generic system or layout labels are dropped, and duplicates
 * are removed by their normalized form.
 */
private fun DemoReplayVisionFrame.promptVisibleEvidenceLabels(): List<DemoVisibleEvidenceLabel> {
  return fingerprint
    .replace(LOCAL_OCR_PREFIX, "", ignoreCase = true)
    .split('|', ',', '\n')
    .map { it.replace(Regex("\\s+"), " ").trim() }
    .filter { it.count(Char::isLetter) >= MIN_TERMINAL_LABEL_LETTERS }
    .map { DemoVisibleEvidenceLabel(text = it, normalized = normalizeVisualEvidenceLabel(it)) }
    .filterNot { isGenericVisualEvidenceLabel(it.normalized) }
    .distinctBy { it.normalized }
}

private fun DemoReplayVisionFrame.stableSurfaceLabels(): Set<String> =
  promptVisibleEvidenceLabels()
    .mapTo(mutableSetOf()) { it.normalized }

/**
 * Two labels with the same letters, differing only in case, digits or punctuation, are not counted
 * as a match. Otherwise each needs at least two tokens, and every token on each side must share a
 * variant with some token on the other. "order placed" and "place orders" match through order and
 * place.
 */
private fun hasStrongSemanticTokenOverlap(first: String, second: String): Boolean {
  if (semanticEvidenceSurfaceKey(first) == semanticEvidenceSurfaceKey(second)) return false
  val firstTokens = semanticEvidenceTokenVariants(first)
  val secondTokens = semanticEvidenceTokenVariants(second)
  if (firstTokens.size < MIN_SEMANTIC_OVERLAP_TOKENS || secondTokens.size < MIN_SEMANTIC_OVERLAP_TOKENS) return false
  return firstTokens.all { left -> secondTokens.any { right -> left.intersects(right) } } &&
    secondTokens.all { right -> firstTokens.any { left -> left.intersects(right) } }
}

/**
 * Keeps letters only, so "Step 2: Save" and "step save" share a key.
 */
private fun semanticEvidenceSurfaceKey(text: String): String =
  text.lowercase().filter { it.isLetter() }

private fun semanticEvidenceTokenNormalize(token: String): String =
  token.lowercase().filter(Char::isLetterOrDigit)

/**
 * Tokens split on anything that is not a letter or number, and tokens shorter than three chars are
 * ignored.
 */
private fun semanticEvidenceTokenVariants(text: String): List<Set<String>> =
  Regex("[^\\p{L}\\p{N}]+").split(text)
    .asSequence()
    .map(::semanticEvidenceTokenNormalize)
    .filter { token -> token.length >= MIN_SEMANTIC_TOKEN_LENGTH }
    .map { token ->
      // Suffix-trimmed variants let inflected forms of the same word match.
      buildSet {
        add(token)
        // "placed" yields "plac" from this rule and "place" from the next one, and "place" lets it
        // meet "place".
        if (token.length >= 5 && token.endsWith("ed")) add(token.dropLast(2))
        if (token.length >= 5 && token.endsWith('d')) add(token.dropLast(1))
        if (token.length >= 6 && token.endsWith("ing")) add(token.dropLast(3))
        // "orders" also yields "order", and a four-letter word such as "tabs" yields "tab".
        if (token.length >= 4 && token.endsWith('s')) add(token.dropLast(1))
      }
    }
    .toList()

private fun Set<String>.intersects(other: Set<String>): Boolean = any(other::contains)

/**
 * Reports labels that appeared in the terminal window but are on neither the final frame nor the
 * frame before the last action. Returns null when no such label or offset exists.
 */
private fun terminalTransientEvidenceLine(
  frames: List<DemoReplayVisionFrame>,
  finalFrame: DemoReplayVisionFrame,
  beforeActionFrame: DemoReplayVisionFrame?,
): String? {
  val alreadyVisibleLabels = buildSet {
    finalFrame.promptVisibleEvidenceLabels().forEach { add(it.normalized) }
    beforeActionFrame?.promptVisibleEvidenceLabels()?.forEach { add(it.normalized) }
  }
  // The final frame is excluded by dedupe key, and frames that add no new label are dropped.
  val labelsByFrame = frames
    .asSequence()
    .filterNot { it.dedupeKey() == finalFrame.dedupeKey() }
    .map { frame -> frame to frame.promptVisibleEvidenceLabels().filterNot { it.normalized in alreadyVisibleLabels } }
    .filter { it.second.isNotEmpty() }
    .toList()
  if (labelsByFrame.isEmpty()) return null
  // Counts, for each label, how many frames show it. Each frame counts a label once.
  val recurringLabels = labelsByFrame
    .flatMap { (_, labels) -> labels.map { it.normalized }.distinct() }
    .groupingBy { it }
    .eachCount()
  // Labels seen in at least two frames are preferred, in first-seen order. Failing that, the
  // labels of the frame with the most new labels are used, the earliest such frame on a tie, up to
  // 12.
  val selectedLabels = labelsByFrame
    .flatMap { it.second }
    .filter { (recurringLabels[it.normalized] ?: 0) >= 2 }
    .distinctBy { it.normalized }
    .ifEmpty {
      labelsByFrame
        .maxByOrNull { it.second.size }
        ?.second
        .orEmpty()
    }
    .take(MAX_TERMINAL_TRANSIENT_LABELS)
  if (selectedLabels.isEmpty()) return null
  val selectedKeys = selectedLabels.mapTo(mutableSetOf()) { it.normalized }
  // Offsets of the frames that show a selected label, in the window's sorted order, so the first
  // and last entries bound the time range.
  val offsets = labelsByFrame
    .mapNotNull { (frame, labels) ->
      frame.offsetMs?.takeIf { labels.any { label -> label.normalized in selectedKeys } }
    }
  if (offsets.isEmpty()) return null
  // One frame gives "+4200ms"; several give a range such as "+3000ms to +4200ms".
  val offsetLabel = if (offsets.first() == offsets.last()) {
    "+${offsets.first()}" + "ms"
  } else {
    "+${offsets.first()}" + "ms to +" + offsets.last() + "ms"
  }
  // The whole line, prefix included, is cut to 900 chars.
  return (
    "$TERMINAL_TRANSIENT_EVIDENCE_PREFIX$offsetLabel; " +
      "distinct visible evidence before expiry: " +
      selectedLabels.joinToString(", ") { it.text.quoteForEvidence() }
    ).take(MAX_TERMINAL_TRANSIENT_LINE_CHARS)
}

/**
 * Wraps the text in double quotes and puts a backslash before each inner double quote.
 */
private fun String.quoteForEvidence(): String = "\"${replace("\"", "\\\"")}\""

/**
 * Entries that are not objects, or whose path is blank, are skipped. Text fields are capped as
 * they are read.
 */
private fun JSONArray?.toVisionFrames(): List<DemoReplayVisionFrame> {
  if (this == null) return emptyList()
  return (0 until length()).mapNotNull { index ->
    val item = optJSONObject(index) ?: return@mapNotNull null
    val path = item.optString("path").trim()
    if (path.isBlank()) return@mapNotNull null
    // Offsets and the touch offset stay null when absent or JSON null, rather than becoming 0.
    DemoReplayVisionFrame(
      offsetMs = if (item.has("offsetMs") && !item.isNull("offsetMs")) {
        item.optLong("offsetMs")
      } else {
        null
      },
      packageName = item.optString("packageName").take(120),
      className = item.optString("className").take(160),
      method = item.optString("method").take(80),
      fingerprint = item.optString("fingerprint").take(1400),
      path = path,
      recordingId = item.optString("recordingId").take(96),
      recordingFrameIndex = item
        .optInt("recordingFrameIndex")
        .takeIf { item.has("recordingFrameIndex") && !item.isNull("recordingFrameIndex") && it >= 0 },
      precedingUnlabeledTouchOffsetMs = if (item.has("precedingUnlabeledTouchOffsetMs") && !item.isNull("precedingUnlabeledTouchOffsetMs")) {
        item.optLong("precedingUnlabeledTouchOffsetMs")
      } else {
        null
      },
      stageEligible = item.optBoolean("stageEligible", true),
      postActionEventId = item.optString("postActionEventId").take(96),
      postActionType = item.optString("postActionType").take(40),
      postActionCritical = item.optBoolean("postActionCritical", false),
    )
  }
}

/**
 * Null becomes an empty string, and any number becomes its decimal text.
 */
internal fun Long?.orEmptyString(): String = this?.toString().orEmpty()

/**
 * Trims whitespace and stray separators at the ends and collapses inner whitespace before
 * compacting. Blank text becomes a note to inspect the image.
 */
internal fun String.demoVisionEvidenceSummary(limit: Int = 600): String =
  trim()
    .trim('|', ',')
    .replace(Regex("\\s+"), " ")
    .compactEvidenceLine(limit)
    .ifBlank { "visual-only frame; inspect the attached image" }

private fun DemoReplayVisionFrame.promptFingerprintSummary(maxChars: Int = 600): String =
  fingerprint.redactDemoPromptAccountIdentity().demoVisionEvidenceSummary(maxChars)

/**
 * Every frame without a recording id falls into the single legacy-recording group.
 */
private fun DemoReplayVisionFrame.promptRecordingKey(): String =
  recordingId.takeIf { it.isNotBlank() } ?: "legacy-recording"

internal fun String.toDemoFrameOcrEvidence(): String {
  // Known OCR failure messages give empty evidence, so no failure text becomes a label.
  if (contains("found no readable text", ignoreCase = true) ||
    contains("OCR image file is not available", ignoreCase = true) ||
    contains("Unable to load image", ignoreCase = true) ||
    contains("OCR failed", ignoreCase = true)
  ) {
    return ""
  }
  // Only the part between "Text:" and a following blank line plus "Blocks:" is used. Input without
  // "Text:" and a newline gives an empty body and therefore empty evidence.
  val textBody = substringAfter("Text:\n", "")
    .substringBefore("\n\nBlocks:")
  // Lines are deduplicated ignoring case and compacted to 1389 chars before the newlines become
  // '|', so the prefixed result fits the 1400-char fingerprint cap.
  val evidence = textBody
    .lineSequence()
    .map { it.replace(Regex("\\s+"), " ").trim() }
    .filter { it.isNotBlank() }
    .distinctBy { it.lowercase() }
    .toList()
    .joinToString(separator = "\n")
    .compactEveryEvidenceLine(1389)
    .replace('\n', '|')
  return evidence
    .takeIf { it.count(Char::isLetterOrDigit) >= 3 }
    ?.let { "$LOCAL_OCR_PREFIX$it" }
    .orEmpty()
}

/**
 * Text with no label of at least two letters or digits gives false. Otherwise it is true only when
 * every label is generic.
 */
internal fun hasOnlyGenericVisualLabels(text: String): Boolean {
  val labels = text
    .replace(LOCAL_OCR_PREFIX, "", ignoreCase = true)
    .split('|', ',', '\n')
    .map(::normalizeVisualEvidenceLabel)
    .filter { it.count(Char::isLetterOrDigit) >= 2 }
  if (labels.isEmpty()) return false
  return labels.all(::isGenericVisualEvidenceLabel)
}

/**
 * Collapses whitespace, strips surrounding quotes and punctuation and lowercases, so "Save." and "
 * save " share a key.
 */
internal fun normalizeVisualEvidenceLabel(text: String): String =
  text.trim()
    .replace(Regex("\\s+"), " ")
    .trim('"', '\'', '`', '.', ',', ':', ';')
    .lowercase()

/**
 * Labels match the generic set exactly, or contain a generic layout marker anywhere: "main frame
 * layout" counts, while "backup" does not, because "back" must match exactly.
 */
private fun isGenericVisualEvidenceLabel(text: String): Boolean {
  return text in GENERIC_VISUAL_EVIDENCE_LABELS ||
    GENERIC_VISUAL_EVIDENCE_MARKERS.any(text::contains)
}

/**
 * True when the label is preceded by a space and a one- or two-character token. "a Save" and "ab
 * Save" count for "Save"; "abc Save" and a bare "Save" do not.
 */
internal fun hasShortOcrArtifactPrefixBefore(text: String, label: String): Boolean {
  if (!text.endsWith(" $label")) return false
  val prefix = text.removeSuffix(label).trim()
  return prefix.length in 1..2 && prefix.none(Char::isWhitespace)
}

internal fun String.demoSnapshotSectionLines(section: String): List<String> {
  val lines = lineSequence().toList()
  // The section opens at a line equal to "name:". It runs until a line that is not a bullet and
  // ends with a colon, and only bullet lines within it are returned.
  val startIndex = lines.indexOfFirst { it.trim() == "$section:" }
  if (startIndex >= 0) {
    return lines.drop(startIndex + 1)
      .takeWhile { line ->
        val trimmed = line.trim()
        trimmed.startsWith("- ") || !trimmed.endsWith(":")
      }
      .filter { it.trim().startsWith("- ") }
  }
  // Without a heading, bullets are found by their ref prefix instead. A section name other than
  // the three below gives an empty list.
  val refPattern = when (section) {
    "actionables" -> "a\\d+"
    "inputs" -> "i\\d+"
    "text" -> "t\\d+"
    else -> return emptyList()
  }
  val refRegex = Regex("\\bref=" + refPattern + "", RegexOption.IGNORE_CASE)
  return lines.filter {
    it.trim().startsWith("- ") && refRegex.containsMatchIn(it)
  }
}

/**
 * Each bullet contributes its first double-quoted text, with whitespace collapsed and cut to 80
 * chars, and duplicates collapse in the set.
 */
internal fun String.demoSnapshotLabels(section: String): Set<String> =
  demoSnapshotSectionLines(section)
    .mapNotNull {
      Regex("\"([^\"]+)\"")
        .find(it)
        ?.groupValues
        ?.getOrNull(1)
    }
    .map { it.replace(Regex("\\s+"), " ").trim().take(80) }
    .filter { it.isNotBlank() }
    .toSet()

/**
 * Blank and identical texts are dropped before joining, so a marker is written only when both
 * sides are nonblank and different.
 */
private fun mergeEvidenceText(
  first: String,
  second: String,
  maxChars: Int,
): String {
  return sequenceOf(first, second)
    .map { it.trim() }
    .filter { it.isNotBlank() }
    .distinct()
    .joinToString(separator = "\n\n$ADDITIONAL_DEMO_MARKER\n\n")
    .compactEvidence(maxChars)
}

private fun mergeActionEvidenceText(
  first: String,
  second: String,
  maxChars: Int,
): String {
  return sequenceOf(first, second)
    .map { it.trim() }
    .filter { it.isNotBlank() }
    .distinct()
    .joinToString(separator = "\n\n$ADDITIONAL_DEMO_MARKER\n\n")
    .compactDemoActionEvidence(maxChars)
}

private fun mergeRecordedEventText(
  first: String,
  second: String,
  maxChars: Int,
): String {
  return sequenceOf(first, second)
    .map { it.trim() }
    .filter { it.isNotBlank() }
    .distinct()
    .joinToString(separator = "\n\n$ADDITIONAL_DEMO_MARKER\n\n")
    .compactEveryEvidenceLine(maxChars)
}

/**
 * The marker sits on its own line without blank lines around it. Chronological compaction samples
 * lines, so an over-budget timeline can drop the marker line.
 */
private fun mergeChronologicalEvidenceText(
  first: String,
  second: String,
  maxChars: Int,
): String {
  return sequenceOf(first, second)
    .map { it.trim() }
    .filter { it.isNotBlank() }
    .distinct()
    .joinToString(separator = "\n$ADDITIONAL_DEMO_MARKER\n")
    .compactChronologicalEvidence(maxChars)
}

/**
 * On a shared dedupe key, the frame from this evidence wins over the other's.
 */
private fun mergeVisionFrames(
  first: List<DemoReplayVisionFrame>,
  second: List<DemoReplayVisionFrame>,
): List<DemoReplayVisionFrame> {
  return (first + second).distinctBy { it.dedupeKey() }
}

/**
 * Picks evenly spaced indices that include the first and the last. A size of 10 with a limit of 4
 * gives indices 0, 3, 6 and 9. Long math keeps the product from overflowing.
 */
private fun <T> List<T>.selectChronologicalFrames(limit: Int): List<T> {
  if (limit <= 0 || isEmpty()) return emptyList()
  if (size <= limit) return this
  if (limit == 1) return listOf(first())
  return (0 until limit)
    .map { ((lastIndex.toLong() * it) / (limit - 1)).toInt() }
    .distinct()
    .map(::get)
}

/**
 * Only neighbouring repeats collapse: [a, a, b, a] becomes [a, b, a].
 */
private fun List<String>.collapseAdjacent(): List<String> {
  val collapsed = mutableListOf<String>()
  forEach { value ->
    if (collapsed.lastOrNull() != value) {
      collapsed += value
    }
  }
  return collapsed
}

/**
 * Text that fits is returned trimmed. Text without packet headers falls back to per-line
 * compaction. Text before the first packet header is not kept.
 */
internal fun String.compactDemoActionEvidence(limit: Int): String {
  val trimmed = trim()
  if (trimmed.length <= limit) return trimmed
  if (limit <= 0) return ""
  val packets = parseDemoActionEvidencePackets(trimmed)
  if (packets.isEmpty()) {
    return trimmed.compactEveryEvidenceLine(limit)
  }
  // Reserves separator room: 2 chars per following packet, or the 23-char marker plus 4 when the
  // packet opens another demo.
  val packetMarkerChars = packets.drop(1).sumOf { packet ->
    if (packet.startsAdditionalDemo) ADDITIONAL_DEMO_MARKER.length + 4 else 2
  }
  // The rest is split evenly and the first packets get the leftover chars. A limit of 1000 over 3
  // plain packets leaves 996, so each packet gets 332.
  val availableChars = (limit - packetMarkerChars).coerceAtLeast(packets.size)
  val baseLineBudget = availableChars / packets.size
  var remainder = availableChars % packets.size
  val compactedPackets = packets.map { packet ->
    val packetBudget = baseLineBudget + if (remainder-- > 0) 1 else 0
    packet.copy(lines = compactActionPacketLines(packet.lines, packetBudget))
  }
  return renderDemoActionEvidencePackets(compactedPackets).take(limit)
}

/**
 * Text without packets is returned unchanged. Typing is collapsed before tap pairs, and repeated
 * screen opens are collapsed last.
 */
private fun filterNonCriticalDemoActionPackets(text: String): String {
  val packets = parseDemoActionEvidencePackets(text)
  if (packets.isEmpty()) return text
  var pendingAdditionalDemo = false
  val critical = packets.mapNotNull { packet ->
    pendingAdditionalDemo = pendingAdditionalDemo || packet.startsAdditionalDemo
    if (!packet.isCriticalForDemoPrompt()) return@mapNotNull null
    packet.copy(startsAdditionalDemo = pendingAdditionalDemo).also { pendingAdditionalDemo = false }
  }
  return critical
    .collapsePromptTextInputPackets()
    .collapsePromptDuplicateActivationPackets()
    .collapseRepeatedPromptOpenScreenPackets()
    .let(::renderDemoActionEvidencePackets)
}

/**
 * A packet without a parseable event is kept. Content changes are dropped, and scrolls or touch
 * ends are kept only with a user-touch interaction line.
 */
private fun DemoActionEvidencePacket.isCriticalForDemoPrompt(): Boolean {
  val event = promptEvent() ?: return true
  return when (event.type) {
    "content changed" -> false
    "scroll", "touch end" -> lines.any {
      it.trimStart().startsWith(USER_INTERACTION_EVIDENCE_PREFIX, ignoreCase = true)
    }
    else -> true
  }
}

/**
 * The type is trimmed and lowercased. The selector is the resource id, or else the class. The
 * identity is the rest of the event with the touch point removed, so taps at different points of
 * the same element share it.
 */
private fun DemoActionEvidencePacket.promptEvent(): DemoActionEvidenceEvent? {
  val eventLine = lines.firstOrNull { it.trimStart().startsWith("event:") } ?: return null
  val match = ACTION_PACKET_EVENT_OFFSET.find(eventLine) ?: return null
  val suffix = match.groupValues[3]
  val selector = ACTION_PACKET_RESOURCE_ID.find(suffix)?.groupValues?.getOrNull(1)
    ?: ACTION_PACKET_CLASS.find(suffix)?.groupValues?.getOrNull(1)
    .orEmpty()
  val point = ACTION_PACKET_POINT.replace(suffix, "")
    .replace(Regex("\\s+"), " ")
    .trim()
    .lowercase()
  return DemoActionEvidenceEvent(
    offsetMs = match.groupValues[1].toLongOrNull() ?: return null,
    type = match.groupValues[2].trim().lowercase(),
    selectorKey = selector.lowercase(),
    identity = point,
  )
}

/**
 * Consecutive screen opens with the same identity keep only the longer text, along with the
 * earlier packet's marker flag. A packet that opens another demo always stays.
 */
private fun List<DemoActionEvidencePacket>.collapseRepeatedPromptOpenScreenPackets(): List<DemoActionEvidencePacket> {
  val collapsed = mutableListOf<DemoActionEvidencePacket>()
  forEach { packet ->
    val event = packet.promptEvent()
    val previousEvent = collapsed.lastOrNull()?.promptEvent()
    if (packet.startsAdditionalDemo ||
      event == null ||
      event.type != "open screen" ||
      previousEvent == null ||
      previousEvent.type != event.type ||
      previousEvent.identity != event.identity
    ) {
      collapsed += packet
      return@forEach
    }
    val previous = collapsed.last()
    if (packet.lines.joinToString("\n").length > previous.lines.joinToString("\n").length) {
      collapsed[collapsed.lastIndex] = packet.copy(startsAdditionalDemo = previous.startsAdditionalDemo)
    }
  }
  return collapsed
}

/**
 * Consecutive typing into one selector merges when it falls within 2000 ms. The gap is measured
 * from the last merged event, so typing at +1000, +2500 and +4200 becomes one packet headed by
 * +4200.
 */
private fun List<DemoActionEvidencePacket>.collapsePromptTextInputPackets(): List<DemoActionEvidencePacket> {
  val collapsed = mutableListOf<DemoActionEvidencePacket>()
  forEach { packet ->
    val event = packet.promptEvent()
    val previousPacket = collapsed.lastOrNull()
    val previousEvent = previousPacket?.promptEvent()
    if (!packet.startsAdditionalDemo &&
      event != null &&
      event.type == "type" &&
      previousPacket != null &&
      previousEvent != null &&
      previousEvent.type == "type" &&
      event.selectorKey == previousEvent.selectorKey
    ) {
      val gapMs = event.offsetMs - previousEvent.offsetMs
      if (gapMs in 0..PROMPT_TEXT_CLUSTER_WINDOW_MS) {
        collapsed[collapsed.lastIndex] = mergePromptTextInputPacket(
          current = previousPacket,
          latest = packet,
        )
        return@forEach
      }
    }
    collapsed += packet
  }
  return collapsed
}

/**
 * Two taps or selects on the same nonblank selector and identity within 300 ms merge into one
 * packet.
 */
private fun List<DemoActionEvidencePacket>.collapsePromptDuplicateActivationPackets(): List<DemoActionEvidencePacket> {
  val collapsed = mutableListOf<DemoActionEvidencePacket>()
  forEach { packet ->
    val event = packet.promptEvent()
    val previousPacket = collapsed.lastOrNull()
    val previousEvent = previousPacket?.promptEvent()
    if (!packet.startsAdditionalDemo &&
      event != null &&
      previousPacket != null &&
      previousEvent != null &&
      event.type in PROMPT_ACTIVATION_ACTION_TYPES &&
      previousEvent.type in PROMPT_ACTIVATION_ACTION_TYPES &&
      !event.selectorKey.isNullOrBlank() &&
      event.selectorKey == previousEvent.selectorKey &&
      event.identity == previousEvent.identity
    ) {
      val gapMs = event.offsetMs - previousEvent.offsetMs
      if (gapMs in 0..PROMPT_ACTIVATION_PAIR_WINDOW_MS) {
        collapsed[collapsed.lastIndex] = mergePromptTextInputPacket(
          current = previousPacket,
          latest = packet,
        )
        return@forEach
      }
    }
    collapsed += packet
  }
  return collapsed
}

/**
 * Keeps the latest packet's first two lines, the earliest packet's before_candidates section and
 * the latest packet's remaining body. The merged packet shows the state before the first action
 * and the result after the last.
 */
private fun mergePromptTextInputPacket(
  current: DemoActionEvidencePacket,
  latest: DemoActionEvidencePacket,
): DemoActionEvidencePacket {
  val eventHeader = latest.lines.take(2)
  val oldestBeforeCandidates = current.lines.packetSectionLines("before_candidates:")
  val latestBody = latest.lines.drop(2).withoutPacketSection("before_candidates:")
  return latest.copy(
    lines = eventHeader + oldestBeforeCandidates + latestBody,
    startsAdditionalDemo = current.startsAdditionalDemo,
  )
}

/**
 * The section includes its heading and ends at the next line shaped like "name: value". Bullet
 * lines do not match that shape, so they stay in the section.
 */
private fun List<String>.packetSectionLines(heading: String): List<String> {
  val start = indexOfFirst { it.trim().equals(heading, ignoreCase = true) }
  if (start < 0) return emptyList()
  val end = (start + 1 until size).firstOrNull { PACKET_FIELD_LINE.matches(get(it)) } ?: size
  return subList(start, end)
}

private fun List<String>.withoutPacketSection(heading: String): List<String> {
  val section = packetSectionLines(heading)
  if (section.isEmpty()) return this
  // The section is located again by its heading line, so the first line equal to that heading is
  // the one removed with its section.
  val start = indexOfFirst { it == section.first() }
  return take(start) + drop(start + section.size)
}

/**
 * Packets are separated by one newline, and a marker plus a blank line precedes each packet that
 * opens another demo.
 */
private fun renderDemoActionEvidencePackets(packets: List<DemoActionEvidencePacket>): String {
  return buildString {
    packets.forEachIndexed { index, packet ->
      if (index > 0) append('\n')
      if (packet.startsAdditionalDemo) {
        append(ADDITIONAL_DEMO_MARKER)
        append("\n\n")
      }
      append(packet.lines.joinToString(separator = "\n"))
    }
  }.trim()
}

/**
 * A marker flushes the open packet and flags the next one. Lines before the first header are
 * discarded, and blank lines are removed when a packet is flushed.
 */
private fun parseDemoActionEvidencePackets(text: String): List<DemoActionEvidencePacket> {
  val packets = mutableListOf<DemoActionEvidencePacket>()
  var currentLines: MutableList<String>? = null
  var currentStartsAdditionalDemo = false
  var pendingAdditionalDemo = false

  fun flush() {
    val lines = currentLines?.filter(String::isNotBlank).orEmpty()
    if (lines.isNotEmpty()) {
      packets += DemoActionEvidencePacket(
        lines = lines,
        startsAdditionalDemo = currentStartsAdditionalDemo,
      )
    }
    currentLines = null
    currentStartsAdditionalDemo = false
  }

  text.lineSequence().forEach { rawLine ->
    val line = rawLine.trimEnd()
    val trimmed = line.trim()
    if (trimmed == ADDITIONAL_DEMO_MARKER) {
      flush()
      pendingAdditionalDemo = true
      return@forEach
    }
    if (ACTION_PACKET_HEADER.matches(trimmed)) {
      flush()
      // The header is stored trimmed. Body lines lose only trailing space, so their indentation is
      // kept.
      currentLines = mutableListOf(trimmed)
      currentStartsAdditionalDemo = pendingAdditionalDemo
      pendingAdditionalDemo = false
      return@forEach
    }
    currentLines?.add(line)
  }
  flush()
  return packets
}

/**
 * The header, event and interaction lines are always kept. Observed-change and nearby-frame lines
 * are tried next, then the others in order, and each is added only if the whole rendering still
 * fits.
 */
private fun compactActionPacketLines(lines: List<String>, maxChars: Int): List<String> {
  if (maxChars <= 0 || lines.isEmpty()) return emptyList()
  if (lines.joinToString("\n").length <= maxChars) return lines
  // Without a header line, the first line stands in for it.
  val header = lines.indexOfFirst { ACTION_PACKET_HEADER.matches(it.trim()) }.coerceAtLeast(0)
  val event = lines.indexOfFirst { it.trimStart().startsWith("event:") }
  val interaction = lines.indexOfFirst {
    it.trimStart().startsWith("interaction_evidence:", ignoreCase = true)
  }
  val naturalLanguage = lines.indexOfFirst { it.trimStart().startsWith("observed_change:") }
  val nearbyFrames = lines.indexOfFirst { it.trimStart().startsWith("nearby_screenshot_frames:") }
  val selected = linkedSetOf(header).apply {
    if (event >= 0) add(event)
    if (interaction >= 0) add(interaction)
  }
  val budgetedLines = LinkedHashSet(selected)
  val optionalIndices = buildList {
    if (naturalLanguage >= 0) add(naturalLanguage)
    if (nearbyFrames >= 0) add(nearbyFrames)
    lines.indices.forEach { index -> if (index !in selected && index != naturalLanguage && index != nearbyFrames) add(index) }
  }
  optionalIndices.forEach { index ->
    if (renderActionPacketLines(lines, budgetedLines + index).length <= maxChars) budgetedLines += index
  }
  val selectedIndices = budgetedLines.sorted()
  // Newlines between kept lines are subtracted, and each line keeps at least one char.
  val availablePayloadChars = (maxChars - (selectedIndices.size - 1).coerceAtLeast(0))
    .coerceAtLeast(selectedIndices.size)
  val rawChars = selectedIndices.sumOf { index -> lines[index].trimEnd().length }
  if (rawChars <= availablePayloadChars) {
    return selectedIndices.map { index -> lines[index].trimEnd() }
  }
  // If the kept lines still overflow, they are shortened evenly. For 100 chars with lines of 80,
  // 30 and 20, the payload is 98, giving budgets of 33, 33 and 32.
  val base = availablePayloadChars / selectedIndices.size
  var extra = availablePayloadChars % selectedIndices.size
  return selectedIndices.map { index ->
    val budget = base + if (extra-- > 0) 1 else 0
    lines[index].trimEnd().compactEvidenceLine(budget)
  }
}

private fun renderActionPacketLines(lines: List<String>, selected: Set<Int>): String =
  selected.sorted().joinToString("\n") { lines[it].trimEnd() }

/**
 * "- candidate: X" becomes "- X". Scroll lines, NaN lines and coordinate dumps are dropped. Only
 * the marker and event lines are then kept, unless none exist.
 */
private fun String.compactRecordedEventsForPrompt(maxChars: Int): String {
  val retained = lineSequence()
    .map { line ->
      val trimmed = line.trimStart()
      trimmed
        .removePrefix("- ")
        .takeIf { it != trimmed && it.startsWith("candidate:", ignoreCase = true) }
        ?.removePrefix("candidate:")
        ?.trim()
        ?.let { "- $it" }
        ?: line
    }
    .filterNot { it.trimStart().startsWith("- scroll:", ignoreCase = true) }
    .filter { line ->
      normalizeEveryEvidenceLine(line)
        .lowercase()
        .let { normalized ->
          normalized != "nan" &&
            normalized != "nan, nan" &&
            normalized.count(Char::isDigit) <= NOISY_COORDINATE_CANDIDATE_DIGIT_BUDGET
        }
    }
    .toList()
  val criticalFirst = retained.filter { line ->
    val trimmed = line.trimStart().lowercase()
    trimmed == ADDITIONAL_DEMO_MARKER.lowercase() ||
      PROMPT_EVENT_PREFIXES.any(trimmed::startsWith)
  }.ifEmpty { retained }
  return criticalFirst.joinToString("\n").compactEveryEvidenceLine(maxChars)
}

/**
 * The ordinal increases at each packet that opens another demo, even when that packet is later
 * rejected, so it stays aligned with the recording groups.
 */
private fun promptCriticalActionOffsets(text: String): List<DemoPromptCriticalActionOffset> {
  var recordingOrdinal = 0
  return parseDemoActionEvidencePackets(text).mapNotNull { packet ->
    if (packet.startsAdditionalDemo) recordingOrdinal++
    val eventLine = packet.lines.firstOrNull { it.trimStart().startsWith("event:") } ?: return@mapNotNull null
    val match = ACTION_PACKET_EVENT_OFFSET.find(eventLine) ?: return@mapNotNull null
    val type = match.groupValues[2].trim().lowercase()
    if (type !in PROMPT_CRITICAL_ACTION_TYPES || !packet.isCriticalForDemoPrompt()) return@mapNotNull null
    val suffix = match.groupValues[3]
    val selector = ACTION_PACKET_RESOURCE_ID.find(suffix)?.groupValues?.getOrNull(1)
      ?: ACTION_PACKET_CLASS.find(suffix)?.groupValues?.getOrNull(1)
      ?: ""
    val identity = ACTION_PACKET_POINT.replace(suffix, "")
      .replace(Regex("\\s+"), " ")
      .trim()
      .lowercase()
    DemoPromptCriticalActionOffset(
      recordingOrdinal = recordingOrdinal,
      offsetMs = match.groupValues[1].toLongOrNull() ?: return@mapNotNull null,
      type = type,
      selectorKey = selector,
      identity = identity,
    )
  }.let { events ->
    events.fold(ArrayList<DemoPromptCriticalActionOffset>()) { collapsed, event ->
      val previous = collapsed.lastOrNull()
      if (event.type == "type" &&
        previous?.type == "type" &&
        previous.recordingOrdinal == event.recordingOrdinal &&
        previous.selectorKey == event.selectorKey &&
        event.offsetMs - previous.offsetMs in 0..PROMPT_TEXT_CLUSTER_WINDOW_MS
      ) {
        collapsed[collapsed.lastIndex] = event
      } else if (
        event.type in PROMPT_ACTIVATION_ACTION_TYPES &&
        previous?.type in PROMPT_ACTIVATION_ACTION_TYPES &&
        previous?.recordingOrdinal == event.recordingOrdinal &&
        event.selectorKey.isNotBlank() &&
        previous.selectorKey == event.selectorKey &&
        previous.identity == event.identity &&
        event.offsetMs - previous.offsetMs in 0..PROMPT_ACTIVATION_PAIR_WINDOW_MS
      ) {
        collapsed[collapsed.lastIndex] = event
      } else {
        collapsed += event
      }
      collapsed
    }
  }
}

/**
 * Signed-in account lines are replaced with their trailing label text, and email addresses become
 * <email>.
 */
internal fun String.redactDemoPromptAccountIdentity(): String =
  replace(DEMO_ACCOUNT_IDENTITY, "Account and settings")
    .replace(DEMO_EMAIL_ADDRESS, "<email>")

/**
 * Keeps every nonblank line and gives each an equal budget. For 50 chars over 5 lines, 4 go to
 * separators and 46 remain, giving budgets of 10, 9, 9, 9 and 9.
 */
private fun String.compactEveryEvidenceLine(maxChars: Int): String {
  val trimmed = trim()
  if (trimmed.length <= maxChars) return trimmed
  if (maxChars <= 0) return ""
  val lines = trimmed.lineSequence()
    .map(::normalizeEveryEvidenceLine)
    .filter(::keepEveryEvidenceLine)
    .toList()
  if (lines.isEmpty()) return ""
  val separatorChars = (lines.size - 1).coerceAtMost(maxChars)
  // Each line keeps at least one char. The final take() trims whatever that minimum pushes past
  // the limit.
  val availableChars = (maxChars - separatorChars).coerceAtLeast(lines.size)
  val baseBudget = availableChars / lines.size
  var extraBudget = availableChars % lines.size
  return lines.joinToString(separator = "\n") { line ->
    val budget = baseBudget + if (extraBudget-- > 0) 1 else 0
    line.compactEvidenceLine(budget)
  }.take(maxChars)
}

private fun normalizeEveryEvidenceLine(line: String): String =
  line.replace(Regex("\\s+"), " ").trim()

private fun keepEveryEvidenceLine(line: String): Boolean = line.isNotBlank()

private fun normalizeChronologicalLine(line: String): String =
  line.replace(Regex("\\s+"), " ").trim()

// Lines of only punctuation or separators carry no timeline state.
private fun keepChronologicalLine(line: String): Boolean = line.any(Char::isLetterOrDigit)

/**
 * Tries ever smaller even samples of whole lines. For 200 lines rendering to 16000 chars against
 * 8000, the next try is 95 lines, 95% of the proportional count and always at least one fewer.
 */
private fun String.compactChronologicalEvidence(maxChars: Int): String {
  val trimmed = trim()
  if (trimmed.length <= maxChars) return trimmed
  if (maxChars <= 0) return ""
  val lines = trimmed.lineSequence()
    .map(::normalizeChronologicalLine)
    .filter(::keepChronologicalLine)
    .toList()
  if (lines.isEmpty()) return ""
  var limit = lines.size
  while (limit > 1) {
    val candidate = lines.selectChronologicalFrames(limit).joinToString("\n")
    if (candidate.length <= maxChars) return candidate
    limit = minOf(
      limit - 1,
      ((limit * (maxChars.toDouble() / candidate.length)) * 0.95).toInt().coerceAtLeast(1),
    )
  }
  // When even two sampled lines do not fit, only the first line is kept, shortened.
  return lines.first().compactEvidenceLine(maxChars)
}

/**
 * Keeps two thirds of the room at the head and one third at the tail around "...". For 30 chars
 * that is 18 head and 9 tail chars. Up to 7 chars the text is simply cut.
 */
private fun String.compactEvidenceLine(maxChars: Int): String {
  if (maxChars <= 0) return ""
  if (length <= maxChars) return this
  if (maxChars <= 7) return take(maxChars)
  val ellipsis = "..."
  val contentChars = maxChars - ellipsis.length
  val headChars = contentChars * 2 / 3
  return take(headChars).trimEnd() + ellipsis + takeLast(contentChars - headChars).trimStart()
}

/**
 * Multi-line text keeps every line, while single-line text is shortened in the middle.
 */
private fun String.compactEvidence(maxChars: Int): String {
  val trimmed = trim()
  if (trimmed.length <= maxChars) return trimmed
  if ('\n' in trimmed) return trimmed.compactEveryEvidenceLine(maxChars)
  return trimmed.compactEvidenceLine(maxChars)
}

/**
 * Used both as the separator written by merges and as the line counted to derive recording
 * ordinals.
 */
private const val ADDITIONAL_DEMO_MARKER = "--- additional demo ---"

private const val FINAL_SCREENSHOT_EVIDENCE_PREFIX = "- visible labels from final screenshot: "

/**
 * Eleven chars long, so the 1389-char label cap plus this prefix fills the 1400-char fingerprint
 * cap.
 */
private const val LOCAL_OCR_PREFIX = "local_ocr: "

private const val TERMINAL_TRANSIENT_EVIDENCE_PREFIX = "- terminal transient observation: "

private const val UNRETAINED_POST_ACTION_TYPE = "unretained"

// Display name of a touch end; an unpaired one is the unlabeled touch a transition stands for.
private const val UNLABELED_TOUCH_ACTION_TYPE = "touch end"

private const val USER_INTERACTION_EVIDENCE_PREFIX = "interaction_evidence: user_touch"

/**
 * Taps or selects on the same element this close together are treated as one activation.
 */
private const val PROMPT_ACTIVATION_PAIR_WINDOW_MS = 300L

/**
 * Typing events into one field within this gap belong to one input.
 */
private const val PROMPT_TEXT_CLUSTER_WINDOW_MS = 2_000L

private const val MIN_SEMANTIC_OVERLAP_TOKENS = 2

private const val MIN_SEMANTIC_TOKEN_LENGTH = 3

// Candidate lines with more digits than this are coordinate dumps rather than events.
private const val NOISY_COORDINATE_CANDIDATE_DIGIT_BUDGET = 32

/**
 * Storage caps applied by bounded(). Each PROMPT_ cap below is tighter than its storage
 * counterpart.
 */
private const val MAX_GOAL_CHARS = 600

private const val MAX_PACKAGE_CHARS = 120

private const val MAX_WORKFLOW_PACKAGES = 16

private const val MAX_PACKAGE_SEQUENCE = 64

private const val MAX_TRACE_DIGEST_CHARS = 8_000

private const val MAX_ACTION_EVIDENCE_CHARS = 32_000

private const val MAX_CAPTURED_EVENTS_CHARS = 8_000

private const val MAX_COMPACT_TRANSITIONS_CHARS = 6_000

private const val MAX_COMPACT_TIMELINE_CHARS = 8_000

private const val MAX_FINAL_STATE_CHARS = 4_000

/**
 * Applied after blank paths and duplicate keys are removed.
 */
private const val MAX_VISION_FRAMES = 160

private const val PROMPT_TRACE_DIGEST_CHARS = 4_000

private const val PROMPT_ACTION_EVIDENCE_CHARS = 14_000

private const val PROMPT_CAPTURED_EVENTS_CHARS = 6_000

private const val PROMPT_COMPACT_TRANSITIONS_CHARS = 4_000

private const val PROMPT_COMPACT_TIMELINE_CHARS = 5_000

private const val PROMPT_FINAL_STATE_CHARS = 3_000

private const val PROMPT_FRAME_EVIDENCE_CHARS = 600

/**
 * The number of non-critical frames added to the prompt. Critical frames are not limited by it.
 */
private const val MAX_PROMPT_CONTEXT_FRAMES = 12

/**
 * The longest gap between a touch's before and after frames for a visual transition.
 */
private const val MAX_VISUAL_TRANSITION_GAP_MS = 4_000L

private const val MAX_TRANSITION_LINE_LABELS = 12

/**
 * Matched against a trimmed line as a whole, so a header line carries nothing after the colon.
 */
private val ACTION_PACKET_HEADER = Regex(
  pattern = "- packet_\\d+:",
  option = RegexOption.IGNORE_CASE,
)

/**
 * Any "name: ..." line, with optional indentation, ends a packet section.
 */
private val PACKET_FIELD_LINE = Regex(
  pattern = "\\s*[a-z_]+:.*",
  option = RegexOption.IGNORE_CASE,
)

/**
 * For "event: offset=+1200ms; type=tap; resourceId=x pt=[10,20]", the groups are 1200, "tap" and
 * the rest from the next semicolon.
 */
private val ACTION_PACKET_EVENT_OFFSET = Regex(
  pattern = "event:\\s*offset=\\+(\\d+)ms;\\s*type=([^;]+)(.*)",
  option = RegexOption.IGNORE_CASE,
)

private val ACTION_PACKET_RESOURCE_ID = Regex(
  pattern = "resourceId=([^;\\s]+)",
  option = RegexOption.IGNORE_CASE,
)

private val ACTION_PACKET_CLASS = Regex(
  pattern = "class=\"([^\"]+)",
  option = RegexOption.IGNORE_CASE,
)

/**
 * Matches the touch point with optional leading space, so removing it leaves an identity that does
 * not depend on coordinates.
 */
private val ACTION_PACKET_POINT = Regex(
  pattern = "\\s*pt=\\[-?\\d+,\\s*-?\\d+]",
  option = RegexOption.IGNORE_CASE,
)

/**
 * The lazy match ends at the first "Account and settings" after "Signed in as" on the same line,
 * since the dot does not cross newlines.
 */
private val DEMO_ACCOUNT_IDENTITY = Regex(
  pattern = "Signed in as\\s+.*?Account and settings\\.?",
  options = setOf(RegexOption.IGNORE_CASE),
)

private val DEMO_EMAIL_ADDRESS = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

private val PROMPT_CRITICAL_ACTION_TYPES = setOf(
  "tap",
  "long press",
  "select",
  "type",
  "focus",
  "scroll",
  "touch end",
)

private val PROMPT_ACTIVATION_ACTION_TYPES = setOf("tap", "select")

/**
 * Unlike PROMPT_CRITICAL_ACTION_TYPES, focus and scroll do not start the terminal evidence window.
 */
private val TERMINAL_EVIDENCE_BOUNDARY_ACTION_TYPES = setOf("tap", "long press", "select", "type", "touch end")

private val PROMPT_EVENT_PREFIXES = listOf(
  "- tap:",
  "- long press:",
  "- select:",
  "- type:",
  "- focus:",
  "- open screen:",
  "- touch end:",
)

private const val MAX_FINAL_SCREENSHOT_PRECEDING_GAP_MS = 2_000L

private const val MAX_TERMINAL_EVIDENCE_WINDOW_MS = 8_000L

private const val MAX_TERMINAL_TRANSIENT_LABELS = 12

private const val MAX_TERMINAL_TRANSIENT_LINE_CHARS = 900

private const val MIN_TERMINAL_LABEL_LETTERS = 3

/**
 * Matched exactly against normalized labels.
 */
private val GENERIC_VISUAL_EVIDENCE_LABELS = setOf(
  "android system",
  "back",
  "content",
  "home",
  "keyboard",
  "navigation bar",
  "recent apps",
  "status bar",
  "switch input method",
)

/**
 * Matched as substrings of normalized labels.
 */
private val GENERIC_VISUAL_EVIDENCE_MARKERS = setOf(
  "action bar",
  "compose view",
  "container",
  "drawer layout",
  "fragment",
  "frame layout",
  "linear layout",
  "relative layout",
  "recycler view",
  "scroll view",
  "view group",
)

/**
 * Case-sensitive. The package group is the first token after the offset, with no whitespace.
 */
private val FINAL_EXTERNAL_STATE_OBSERVED = Regex(
  pattern = "-\\s*observed:\\s*\\+(\\d+)ms\\s+(\\S+)",
)
