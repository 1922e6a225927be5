package ai.dalravex.companion.runtime.local

import kotlin.math.abs

/**
 * Scrolls count as semantic touches for pairing with a touch end, but a scroll is a critical
 * visual action only when it is paired.
 */
private fun DemoTraceEvent.isRecordedSemanticTouch(): Boolean = when(type) {
    DemoTraceEventType.ViewClicked,
    DemoTraceEventType.ViewLongClicked,
    DemoTraceEventType.ViewSelected,
    DemoTraceEventType.ViewScrolled,
    -> true
    else -> false
}

/**
 * Clicks, long clicks and selections are always critical. A touch end is critical only when no
 * semantic action claims it, so each physical touch is represented once.
 */
private fun DemoTraceEvent.isCriticalDemoVisualAction(
    events: List<DemoTraceEvent>,
): Boolean = when(type) {
    DemoTraceEventType.ViewClicked,
    DemoTraceEventType.ViewLongClicked,
    DemoTraceEventType.ViewSelected,
    -> true
    // A scroll that no touch end pairs with is not treated as a critical action.
    DemoTraceEventType.ViewScrolled -> hasPairedDemoTouchInteraction(events)
    DemoTraceEventType.TouchInteractionEnd -> isUnpairedDemoTouchInteraction(events)
    else -> false
}

private fun DemoTraceEvent.hasPairedDemoTouchInteraction(
    events: List<DemoTraceEvent>,
): Boolean {
    // Each touch end rescans the whole list, so one call costs O(n²) in the number of events.
    // Checking every scroll this way is O(n³).
    return events.any { event ->
        event.type == DemoTraceEventType.TouchInteractionEnd &&
            event.nearestDemoSemanticAction(events)?.id == id
    }
}

private fun DemoTraceEvent.isUnpairedDemoTouchInteraction(
    events: List<DemoTraceEvent>,
): Boolean = type == DemoTraceEventType.TouchInteractionEnd &&
    nearestDemoSemanticAction(events) == null

// Closest semantic action in the same package within 750 ms of a touch end; on equal distance
// a non-scroll action wins over a scroll.
private fun DemoTraceEvent.nearestDemoSemanticAction(
    events: List<DemoTraceEvent>,
): DemoTraceEvent? {
    // Only touch ends can pair, so a scroll receiver gets null here. Take a touch end at 1000 ms
    // with a scroll at 900 ms and a click at 1400 ms: the scroll wins (100 < 400). With a click at
    // 1100 ms instead, the distances tie at 100 ms and the click wins. Among events that stay
    // fully tied, minWithOrNull keeps the first in list order.
    if(type != DemoTraceEventType.TouchInteractionEnd) return null
    return events.asSequence()
        .filter(DemoTraceEvent::isRecordedSemanticTouch)
        .filter { action ->
            action.packageName == packageName &&
                abs(action.eventTime - eventTime) <= 750L
        }
        .minWithOrNull(
            compareBy<DemoTraceEvent> { event -> abs(event.eventTime - eventTime) }
                .thenBy { event -> if(event.type == DemoTraceEventType.ViewScrolled) 1 else 0 },
        )
}

/**
 * An empty attachedFrameLines makes the prompt include the compact timeline instead of frame
 * captions.
 */
private fun localFastPathSynthesisUserPrompt(
    evidence: DemoReplayEvidence,
    markdown: String,
    attachedFrameLines: String = "",
): String {
    val modelEvidence = evidence.toDemoModelPromptEvidence()
    // trimIndent runs after interpolation. If an inserted multi-line value has a line with no
    // leading spaces, the minimum indent becomes zero and none of the template's indentation is
    // removed.
    return """
    User goal:
    ${evidence.goal.ifBlank { "[intentionally omitted; infer the concrete skill goal from the ordered evidence]" }}

    Primary package:
    ${evidence.primaryPackage.ifBlank { "unknown" }}

    Workflow packages in first-seen order:
    ${evidence.workflowPackages.joinToString(" -> ").ifBlank { "unknown" }}

    Observed package sequence:
    ${evidence.packageSequence.joinToString(" -> ").ifBlank { "unknown" }}

    Durable evidence schema and fingerprint:
    ${evidence.schemaVersion} / ${evidence.fingerprint}

    Trace induction digest:
    ${evidence.traceDigestForPrompt().ifBlank { "- No text-entry clusters or pre-text candidates inferred." }}

    Action-centered evidence packets:
    ${modelEvidence.actionEvidence.ifBlank { "- No action-centered evidence packets captured." }}

    Event/transition fallback (included only when action packets are unavailable):
    ${modelEvidence.eventFallback}

    Compact UI snapshot timeline:
    ${evidence.timelineFallbackForFrameLines(attachedFrameLines)}

    Auditable visual transitions and continuous chains (the only screenshot-derived action evidence):
    ${evidence.visualTransitionLines().ifBlank { "- No reliable visual transition or continuous chain was captured." }}

    Terminal external app evidence window before returning to DalraVex:
    ${evidence.finalExternalStateEvidenceForPrompt().ifBlank { "- No terminal external app evidence was captured." }}

    Selected screenshot frames (all critical action states plus representative context; every row has image input unless transport falls back to text-only):
    ${attachedFrameLines.ifBlank { "- No durable screenshot frames were recorded; use the persisted textual evidence." }}

    Current SKILL.md draft:
    ${redactDemoPromptAccountIdentity(markdown).toFastPathSkillSummary()}

    If enough evidence exists, return either `## Local Fast Path Plan` with one fenced JSON object or `## Local Fast Paths` with multiple route subsections.
    Otherwise return only `NO_FAST_PATH: <one concise evidence-specific reason>`.
    """.trimIndent()
}

/**
 * No images are attached on this retry. The action and event limits are passed explicitly rather
 * than left to the evidence's own defaults.
 */
fun localFastPathSynthesisTextRetryUserPrompt(
    evidence: DemoReplayEvidence,
    markdown: String,
): String {
    val modelEvidence = evidence.toDemoModelPromptEvidence(
        actionEvidenceLimit = 10_000,
        capturedEventsLimit = 4_000,
    )
    // The same frameLines value drives both the timeline-omission choice and the caption section,
    // so the two stay consistent.
    val frameLines = evidence.visionFrameLines(false)
    return """
    User goal:
    ${evidence.goal.ifBlank { "[infer the concrete reusable goal from the ordered evidence]" }}

    Target workflow:
    primary=${evidence.primaryPackage.ifBlank { "unknown" }}
    packages=${evidence.packageSequence.joinToString(" -> ").ifBlank {
        evidence.workflowPackages.joinToString(" -> ")
    }.ifBlank { "unknown" }}

    Trace induction digest:
    ${evidence.traceDigestForPrompt().ifBlank { "- No trace digest available." }}

    Action-centered evidence packets:
    ${modelEvidence.actionEvidence.ifBlank { "- No action-centered evidence packets captured." }}

    Event/transition fallback (included only when action packets are unavailable):
    ${modelEvidence.eventFallback}

    Compact UI snapshot timeline:
    ${evidence.timelineFallbackForFrameLines(frameLines)}

    Auditable visual transitions and continuous chains:
    ${evidence.visualTransitionLines().ifBlank { "- No reliable visual transition or continuous chain captured." }}

    Terminal external app evidence window:
    ${evidence.finalExternalStateEvidenceForPrompt().ifBlank { "- No terminal external app evidence captured." }}

    Persisted frame captions (images are not attached on this degraded retry):
    ${frameLines.ifBlank { "- No durable screenshot frames were recorded." }}

    Current skill summary:
    ${redactDemoPromptAccountIdentity(markdown).toFastPathSkillSummary()}

    Return a grounded `## Local Fast Path Plan`/`## Local Fast Paths` section, or only
    `NO_FAST_PATH: <one concise evidence-specific reason>` when any required action or completion state is unsupported.
    """.trimIndent()
}

/**
 * The timeline is dropped whenever captions exist, so the prompt does not repeat the same screen
 * states twice.
 */
private fun DemoReplayEvidence.timelineFallbackForFrameLines(frameLines: String): String =
    if(frameLines.isNotBlank()) {
        "- Omitted because the ordered selected-frame captions already contain the visible timeline states."
    } else {
        compactTimelineForPrompt().ifBlank { "- No UI snapshot timeline captured." }
    }

// Int.MAX_VALUE means no limit and uses the evidence's own defaults.
private fun DemoReplayEvidence.toDemoModelPromptEvidence(
    actionEvidenceLimit: Int = Int.MAX_VALUE,
    capturedEventsLimit: Int = Int.MAX_VALUE,
): DemoModelPromptEvidence {
    val actionEvidence = if(actionEvidenceLimit == Int.MAX_VALUE) {
        actionEvidenceForPrompt()
    } else {
        actionEvidenceForPrompt(actionEvidenceLimit)
    }
    // When action packets exist, captured events and transitions are never computed. The fallback
    // section carries only a placeholder.
    if(actionEvidence.isNotBlank()) {
        return DemoModelPromptEvidence(
            actionEvidence = actionEvidence,
            eventFallback = "- Omitted because the action-centered packets already contain the ordered event and observed-change evidence.",
        )
    }
    val events = if(capturedEventsLimit == Int.MAX_VALUE) {
        capturedEventsForPrompt()
    } else {
        capturedEventsForPrompt(capturedEventsLimit)
    }
    // trim drops the trailing newline left by the last appendLine.
    val fallback = buildString {
        appendLine("Captured events:")
        appendLine(events.ifBlank { "- No reusable events captured." })
        appendLine("Compact UI transitions:")
        appendLine(compactTransitionsForPrompt().ifBlank { "- No before/after UI transitions captured." })
    }.trim()
    // actionEvidence is blank here. Callers substitute their own placeholder through ifBlank.
    return DemoModelPromptEvidence(
        actionEvidence = actionEvidence,
        eventFallback = fallback,
    )
}

/**
 * The listed action names and the schemaVersion string are what the model is told to emit.
 * Changing either here without matching the validator would make repaired sections fail
 * validation.
 */
private fun localFastPathRepairSystemPrompt(): String =
    """
    You repair a generated DalraVex Local Fast Path using deterministic validator findings.

    Return exactly one of:
    1. The corrected `## Local Fast Path Plan` or `## Local Fast Paths` Markdown section.
    2. `NO_FAST_PATH: <one concise evidence-specific reason>` when the evidence cannot support a reliable executable replay.

    Repair rules:
    - Fix every listed validator issue with the smallest grounded change.
    - Replay starts on the DalraVex task screen, so establish the first destination with `open_app`.
    - Preserve the candidate's grounded action order, parameters, anchors, and package handoffs.
    - Do not merge recorded touches or replace executable transitions with assertions or prose.
    - Treat generated skill workflow prose as descriptive context only; it cannot restore or ground an action missing from durable evidence.
    - Remove any coordinate that is not explicitly marked and grounded by a matching recorded touch point. Do not convert resized screenshot pixels into device coordinates.
    - A recorded coordinate is only a fallback for a grounded semantic selector; remove point-only anchors. Never borrow a later action's coordinate to repair an earlier missing action, and when an action cites `transitionEvidence`, its point must come from that transition's evidence window.
    - Remove or replace any tap label or resource ID that is absent from the recorded visible evidence. Return `NO_FAST_PATH: <reason>` when doing so leaves no grounded route to the first input or side effect.
    - A tap without a recorded labeled action may cite a listed `transitionEvidence` exactly once. Its label must be uniquely visible in the before frame and the next step must assert visible evidence from the after frame that was not already true before the tap. For a continuous chain, reject the tap when intermediate evidence suggests another cause. Never derive coordinates or resource IDs from transition evidence.
    - Dynamic background pixels alone do not contradict a listed chain when its stable visible controls and checkpoint labels agree. A listed one-frame checkpoint has already passed local semantic continuity checks, but still requires one unique before-state control and an immediate after-state assertion. All other grounding requirements still apply.
    - You may replace an unsupported point-only action after text entry with `press ENTER` only when the model evidence supports that classification: it immediately follows `type_parameter`, cites the exact listed transition or chain, and is immediately followed by a distinguishing after-state assertion. Do not use app names or remembered workflows as evidence.
    - For a parameter-driven tap, `recordedTextEvidence` may name the exact demonstrated before-frame label solely for validation. Keep replay bound to `textFromParameter`; never move that recorded value into `text` or `texts`.
    - End with a visible completion assertion grounded in the terminal external evidence window. A captured transient confirmation remains valid when it disappeared before the final screenshot.
    - Use only `open_app`, `assert_app_state`, `snapshot`, `tap_text`, `tap_anchor`, `type_parameter`, `press`, `press_until`, and `scroll`.
    - Keep schemaVersion `dalravex.local_fast_path.v1`; do not add shell, ADB, Termux, filesystem, network, or account abilities.
    - Return `NO_FAST_PATH: <reason>` instead of inventing a missing control or transition.
    """.trimIndent()

/**
 * Validation issues come first so the model sees what to fix before the evidence. An empty list
 * leaves a blank line under the heading.
 */
private fun localFastPathRepairUserPrompt(
    evidence: DemoReplayEvidence,
    candidateSection: String,
    validationIssues: List<String>,
    skillMarkdown: String,
): String {
    // Uses default evidence limits, unlike the text retry prompt.
    val modelEvidence = evidence.toDemoModelPromptEvidence()
    return """
    Deterministic validation issues:
    ${validationIssues.joinToString(separator = "\n") { "- $it" }}

    User goal:
    ${evidence.goal.ifBlank { "[intentionally omitted; infer the concrete skill goal from the ordered evidence]" }}

    Workflow packages:
    ${evidence.packageSequence.joinToString(" -> ").ifBlank {
        evidence.workflowPackages.joinToString(" -> ")
    }.ifBlank { "unknown" }}

    Trace induction digest:
    ${evidence.traceDigestForPrompt().ifBlank { "- No trace digest available." }}

    Action-centered evidence:
    ${modelEvidence.actionEvidence.ifBlank { "- No action packets available." }}

    Event/transition fallback:
    ${modelEvidence.eventFallback}

    Auditable visual transitions and continuous chains:
    ${evidence.visualTransitionLines().ifBlank { "- No auditable visual transitions available." }}

    Terminal external app evidence window before returning to DalraVex:
    ${evidence.finalExternalStateEvidenceForPrompt().ifBlank { "- No terminal external app evidence was captured." }}

    Current skill workflow requirements:
    ${redactDemoPromptAccountIdentity(skillMarkdown).toFastPathSkillSummary()}

    Candidate fast path:
    $candidateSection

    Return the repaired complete fast-path section, or `NO_FAST_PATH`.
    """.trimIndent()
}
