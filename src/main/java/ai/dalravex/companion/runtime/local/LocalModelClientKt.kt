package ai.dalravex.companion.runtime.local

/**
 * This builds the user prompt for merging another demo into an existing skill. Both Markdown
 * inputs pass through redactDemoPromptAccountIdentity before being summarized, with 6_400 for the
 * current skill and 4_200 for the fallback. The default actionEvidenceLimit of Int.MAX_VALUE
 * passes every action packet through.
 */
private fun additionalDemoMergeUserPrompt(
    evidence: DemoReplayEvidence,
    markdown: String,
    fallbackMarkdown: String,
    actionEvidenceLimit: Int = Int.MAX_VALUE,
    imagesAttached: Boolean = true,
): String {
    // Action packets and the event fallback come from one toDemoModelPromptEvidence call, so both
    // reflect the same actionEvidenceLimit.
    val modelEvidence = evidence.toDemoModelPromptEvidence(actionEvidenceLimit)
    // The same frameLines value feeds both the snapshot timeline and the screenshot section. This
    // keeps both sections built from one frame selection and one imagesAttached setting.
    val frameLines = evidence.visionFrameLines(imagesAttached)
    // trimIndent runs on the finished string, after the values are filled in. Its common indent is
    // measured across interpolated lines too. If any inserted value has a line starting at column
    // 0, the shared indent becomes zero, and every heading keeps its four leading spaces.
    return """
    Current SKILL.md:
    ${redactDemoPromptAccountIdentity(markdown).toDemoSkillPromptSummary(6_400)}

    Additional demo goal:
    ${evidence.goal.ifBlank { "Additional demonstration for the existing skill" }}

    Primary package observed:
    ${evidence.primaryPackage.ifBlank { "unknown" }}

    Workflow packages observed:
    ${evidence.workflowPackages.joinToString(" -> ").ifBlank { "unknown" }}

    Observed package sequence:
    ${evidence.packageSequence.joinToString(" -> ").ifBlank { "unknown" }}

    Trace induction digest:
    ${evidence.traceDigestForPrompt().ifBlank { "- No text-entry clusters or pre-text candidates inferred." }}

    Action-centered evidence packets:
    ${modelEvidence.actionEvidence.ifBlank { "- No action-centered evidence packets captured." }}

    Event/transition fallback (included only when action packets are unavailable):
    ${modelEvidence.eventFallback}

    Compact UI snapshot timeline:
    ${evidence.timelineFallbackForFrameLines(frameLines)}

    Terminal external app evidence window before returning to DalraVex:
    ${evidence.finalExternalStateEvidenceForPrompt().ifBlank { "- No terminal external app evidence was captured." }}

    Selected screenshot frames (all critical action states plus representative context):
    ${frameLines.ifBlank { "- No screenshot frames were recorded." }}

    Rule-based fallback if you cannot infer a clean merge:
    ${redactDemoPromptAccountIdentity(fallbackMarkdown).toDemoSkillPromptSummary(4_200)}

    Merge the additional demo into the current skill. Keep the result concise and practical.
    """.trimIndent()
}

/**
 * This is a fixed system prompt with no interpolation. The two section headings and the
 * NO_FAST_PATH prefix are the only reply shapes it allows. Renaming any of them, or the
 * schemaVersion value, changes what the model is asked to emit.
 */
private fun localFastPathSynthesisSystemPrompt(): String =
    """
    You synthesize runnable DalraVex app-local replay plans from recorded Android demos.

    Return exactly one of:
    1. A Markdown section named `## Local Fast Path Plan` containing one fenced JSON object.
    2. A Markdown section named `## Local Fast Paths` containing multiple `### <route title>` subsections, each with one fenced JSON object.
    3. `NO_FAST_PATH: <one concise evidence-specific reason>`.

    JSON schema:
    {
      "schemaVersion": "dalravex.local_fast_path.v1",
      "id": "create_text_note",
      "title": "Create Text Note",
      "description": "short purpose",
      "whenToUse": "when the user asks to create a text note",
      "parameters": [
        {"name": "title", "role": "title", "required": false},
        {"name": "body", "role": "body", "required": false}
      ],
      "anchors": {
        "stable_name": {
          "resourceId": "com.example:id/stable_control",
          "text": "visible label when available",
          "texts": ["equivalent labels for the same control only"],
          "textFromParameter": "place_query",
          "recordedTextEvidence": "demonstrated visible result label; validation only",
          "recordedPoint": true,
          "x": 540,
          "y": 1200
        }
      },
      "steps": [
        {"action": "open_app", "package": "com.example"},
        {"action": "assert_app_state", "package": "com.example", "visibleAny": ["Home", "Search"]},
        {"action": "tap_text", "text": "visible control label", "transitionEvidence": "transition_2_3"},
        {"action": "tap_anchor", "anchor": "stable_name", "fallbackPt": [540, 1200]},
        {"action": "type_parameter", "parameter": "body"},
        {"action": "press_until", "key": "BACK", "target": "stable destination label", "maxPresses": 3},
        {"action": "assert_app_state", "package": "com.example", "visibleAll": ["saved title or body"]}
      ]
    }

    Supported actions are: open_app, assert_app_state, snapshot, tap_text, tap_anchor, type_parameter, press, press_until, scroll.

    Rules:
    - Build a plan only when the trace or attached screenshot timeline shows a plausible replay path.
    - Use the trace induction digest before raw logs. It summarizes text input clusters and visible pre-text-entry candidates that may be missing from Accessibility click events.
    - Use action-centered evidence packets as the main source for step order: each packet shows the human action, nearby controls before/after, coordinates, and visual frames.
    - When a text input cluster has pre_text_input_action_candidates, include a grounded entry/menu action before the matching `type_parameter` step if it explains how the editor/input screen was reached.
    - If Accessibility did not emit a labeled click/select event, a tap may use `transitionEvidence` only when it cites one of the listed auditable visual transitions or continuous transition chains. The tap label must identify exactly one visible control in that evidence's before frame, and the immediately following step must assert stable visible evidence from its after frame that was not already true in the before frame.
    - An adjacent transition proves that two original consecutive frames from the same recording and package show a short, real state change. A continuous transition chain additionally preserves every ordered intermediate frame between stable endpoints when a semantic click was missing. Infer one tap only when one uniquely visible before-frame control plausibly explains the new stable after-state and no intermediate evidence suggests another cause. Neither form proves a coordinate or resource ID, and one listed transition may ground only one replay action.
    - Changing background media, maps, timers, or animation pixels do not invalidate a listed continuous chain when its repeated visible controls and new checkpoint labels remain stable. A listed chain may end at a one-frame transient checkpoint only when local evidence projection matched it semantically to a before-state control; it still grounds exactly one unique action followed by an assertion of that checkpoint. Neither case relaxes chronology or no-conflicting-action requirements.
    - Missing-action classification belongs to you, not to app-specific runtime rules. You may infer `{"action":"press","key":"ENTER","transitionEvidence":"..."}` only when it immediately follows `type_parameter`, the cited transition or chain shows the resulting state change, and the next step asserts after-state evidence that was absent before. Do not infer ENTER from a package name, familiar app behavior, or a coordinate from a different recorded action.
    - Do not start typing immediately after `open_app` when the digest shows an app home/list/menu state before the text-input screen.
    - Do not hide required transitions inside `assert_app_state`, `reason`, or prose. `assert_app_state` is only a check; every required tap, menu choice, scroll, or press must be an executable step.
    - Split app launch from replay: put `open_app` first, then an `assert_app_state` checkpoint with `package` plus `visibleAny` or `visibleAll` for stable UI text before performing app-specific actions.
    - Use a window or activity title as package evidence only. Do not copy it into `visibleAny` or `visibleAll` unless the same text is actually present in a UI snapshot, OCR block, or screenshot frame.
    - Multi-app workflows may contain multiple `open_app` and `assert_app_state` steps. Preserve the observed package order.
    - If a recorded action visibly handed off to another package, keep that action and assert the destination package; do not add an `open_app` that would discard handoff state or payload.
    - If the recording shows an independent switch to another app without a preceding handoff action, add `open_app` for that package before its checkpoint.
    - Preserve a captured, labeled Android chooser or System UI handoff tap by setting `systemBridge: true` on both its anchor and `tap_anchor` step. Never mark an invented or unlabeled system action as a bridge.
    - Add a final `assert_app_state` checkpoint when completion should be visible. Use `visibleAll` for values that must all be present, and `visibleAny` for alternate confirmation labels.
    - Treat final external app state evidence as the point where recording ended. It can ground a final assertion, but it is not an action and does not by itself prove that the requested side effect was committed.
    - Never add a return to DalraVex or a stop-recording action to the replay plan.
    - Before the first `type_parameter`, include the concrete action that reached the target input/editor screen unless the trace starts directly inside that screen. Tapping the input label itself, such as "Note" or "Title", does not count as reaching the editor.
    - Use screenshot frames to understand icon-only buttons, bottom bars, menus, and screen transitions, then bind executable taps only to controls associated with captured touch/select actions, recorded coordinates, or a listed auditable visual transition.
    - Walk the supplied screenshot frames in chronological order. Frames marked `role=critical` are an unbounded set covering recorded user actions and completion boundaries; never skip one. Frames marked `role=context` are representative periodic states. Every frame keeps its original recording ID and OCR/accessibility evidence. Every distinct interactive overlay, menu, or picker visible between the start screen and the editor requires its own recorded interaction; a tap that merely opened that intermediate surface is not enough.
    - Treat `Demo Steps` as a descriptive model draft only. It cannot establish an action, selector, or ordering fact that is missing from the raw trace evidence.
    - A completed touch-interaction event shows that the demonstrator performed a gesture even when an app emitted no Accessibility click. When successive frames show that separate touches opened and then selected from an intermediate surface, preserve both actions. A touch marker alone is not enough to invent a target or coordinate.
    - A frame pair or chain that is not listed under auditable visual transitions cannot ground an action. Even for listed evidence, return `NO_FAST_PATH: <reason>` when the before frame does not show exactly one occurrence of the proposed visible tap label, the after frame lacks a stable checkpoint label, or a chain's intermediate states contradict the proposed action.
    - A transition checkpoint must actually guard the action. At least one `visibleAll` requirement must be new in the after frame, or every `visibleAny` alternative must be absent from the before frame. Do not use a heading or navigation label that was already visible before the tap as the only checkpoint.
    - Attached images may be resized for model input. Never read executable pixel coordinates directly from an attached image.
    - Use original screen coordinates for fallbackPt only when a recorded tap/select/touch event explicitly supplies that point and the same anchor also has a grounded semantic selector (text, parameter text, or stable resource ID). Set `recordedPoint: true` on that anchor or step. A point-only anchor is invalid. Do not normalize, scale, estimate, invent, or borrow coordinates from another action. When the step cites `transitionEvidence`, its recorded point must fall inside that transition's evidence window.
    - A static `tap_text`, anchor `text`, or equivalent `texts` value must be associated with a captured touch/select action or a cited auditable visual transition. Every executable text alias must be grounded. A `resourceId` must be associated with a captured action or focus event. Generated Demo Steps cannot independently ground an executable selector.
    - A text-field anchor immediately followed by `type_parameter` may be grounded by a captured focus event only when the field label and stable `resourceId` both match that event. Do not use focus evidence to ground buttons, menus, or other side-effecting controls.
    - Preserve a recorded `resourceId` on the matching anchor only when the evidence explicitly associates it with that demonstrated action. Never infer or invent a resource ID. Replay treats it as an exact selector only while it resolves to one unique visible clickable node, then falls back to the anchor text and coordinates.
    - Prefer visible labels (`tap_text`) when available. Use `tap_anchor` for stable icon-only controls or controls with unreliable labels.
    - In an anchor, `text` is the primary control label and `texts` contains only equivalent labels for that same control. Never put nearby sibling controls, headings, state evidence, or labels used only for visual context into `texts`; every entry is an executable tap fallback.
    - When a result label reflects user input, set `textFromParameter` on its anchor instead of copying the demonstrated value. For example, a search-result anchor should reference `place_query`, not the place recorded in this demo. When transition validation needs the demonstrated label, put that exact uniquely visible before-frame label in `recordedTextEvidence`; it is evidence-only metadata and must never be placed in `text`/`texts` or used as a replay fallback. Keep recorded coordinates only as fallback.
    - Never put a demonstrated title, note body, recipient, message, query, address, or place name into a reusable anchor when the plan already exposes that value as a parameter.
    - Ground every tap/type/press in a captured event, listed before/after transition or chain, visible snapshot, or OCR block.
    - Do not substitute a familiar label remembered from another app version. Encode the icon, menu, picker, and labels actually shown by this recording.
    - Do not require exact old text unless it is the field label. Use `type_parameter` for user-provided title/body/content.
    - Keep `parameters` and executable `steps` aligned. If the plan exposes title/body/content/message/recipient/query or another user input, include a matching `type_parameter` step for it whenever the demo or current draft shows where that input belongs.
    - Do not leave optional inputs as prose-only instructions. Encode them as optional `type_parameter` steps with `optional: true`; replay skips them when absent and requires them when the user supplies a value.
    - Put a concrete field hint in `query` for each `type_parameter` when available, such as "Title", "Note", "Body", "Message", "Search", or "Recipient".
    - Keep the plan short and parameterized. Add `snapshot` before ambiguous transitions.
    - Use `press_until` only with a grounded destination target and a small `maxPresses` when Back may first close a keyboard, dialog, search state, or nested surface.
    - Do not invent shell, ADB, filesystem, Termux, network, or account abilities.
    - Output multiple fast paths only when the evidence clearly shows distinct reusable app functions.
    - Output `NO_FAST_PATH: <reason>` when the demo lacks enough evidence for at least one concrete UI replay action. Name the earliest unsupported action or missing completion evidence in the reason.
    """.trimIndent()

/**
 * Each kept vision frame is copied into a DemoReplayVisionFrame tagged with this demo's id and its
 * index in the durable frame list. The whole result is then passed through bounded().
 */
fun DemoTraceSnapshot.toDemoReplayEvidence(): DemoReplayEvidence {
    // The end time falls back to stoppedAt, then startedAt, then the current clock. When only
    // startedAt is set, the demo gets zero length, for example 1000 and 1000.
    val endedAt = stoppedAt ?: startedAt ?: System.currentTimeMillis()
    // The id has the form demo-<start>-<end>, and the start part reuses endedAt when startedAt is
    // null. If both timestamps are null, the id depends on the clock, so it differs between calls
    // on the same snapshot.
    val id = "demo-${startedAt ?: endedAt}-$endedAt"
    // These offsets are computed once for all frames and come back sorted ascending. The
    // lastOrNull window lookup below depends on that order to pick the latest qualifying touch.
    val unpairedTouchOffsets = unpairedVisualTouchOffsetsMs()
    // associateBy keeps the last event for any repeated id, so a frame whose id occurs twice
    // resolves to the later event.
    val eventsById = events.associateBy { it.id }
    return DemoReplayEvidence(
        goal = goal,
        primaryPackage = primaryPackage().orEmpty(),
        workflowPackages = workflowPackages(),
        packageSequence = workflowPackageSequence(),
        traceDigest = toDemoTraceDigestLines(),
        actionEvidence = toDemoActionEvidencePacketsLines(),
        eventFallback = events.toDemoRefinementLines(),
        snapshotTimeline = toDemoCompactTransitionLines(),
        elementFallback = toDemoCompactTimelineLines(),
        finalExternalState = toDemoFinalExternalStateEvidence(),
        keptFrames = durableDemoVisionFrames().mapIndexed { index, frame ->
            val semanticEvent = eventsById[frame.postActionEventId]
            // recordingOffsetMs has no lower bound, so a touch that ended long before this frame
            // still qualifies. For example, a frame at 1000 with touches [200, 900, 1300, 1400]
            // gets 1300, because 1300 <= 1350 and 1400 is past the window. The value is null when
            // the frame has no offset or no touch qualifies.
            DemoReplayVisionFrame(
                offsetMs = frame.offsetMs,
                packageName = frame.packageName,
                className = frame.className.substringAfterLast('.'),
                method = frame.method,
                fingerprint = frame.fingerprint,
                path = frame.path,
                sourceDemoId = id,
                sourceSafetyFrameIndex = index,
                // Latest unpaired touch that ended no more than 350 ms after this frame.
                recordingOffsetMs = frame.offsetMs?.let { offset ->
                    unpairedTouchOffsets.lastOrNull { touchOffset -> touchOffset <= offset + 350L }
                },
                stageEligible = frame.stageEligible,
                semanticEventId = frame.postActionEventId,
                replayRole = when {
                    // The role distinguishes three cases. A retained event gives its type's
                    // display name. A non-blank id with no matching event gives "unretained". A
                    // frame with no post-action event id gives an empty string.
                    semanticEvent != null -> semanticEvent.type.displayName
                    // A frame can name an event that is absent from events. Marking it
                    // "unretained" keeps that case apart from frames that had no action at all.
                    frame.postActionEventId.isNotBlank() -> "unretained"
                    else -> ""
                },
                isContinuousTransitionBoundary = semanticEvent?.isCriticalDemoVisualAction(events) == true,
            )
        },
        createdAt = endedAt,
    ).bounded()
}

// Offsets from the recording start of completed touches that have no nearby semantic action.
private fun DemoTraceSnapshot.unpairedVisualTouchOffsetsMs(): List<Long> {
    // Without a start time there is nothing to measure offsets from, so no frame gets a
    // recordingOffsetMs. The filter below drops touches that ended before startedAt, which would
    // give negative offsets. The list is sorted because callers take its last match within a
    // window.
    val start = startedAt ?: return emptyList()
    return events.asSequence()
        .filter { it.type == DemoTraceEventType.TouchInteractionEnd }
        .filter { touch -> touch.nearestDemoSemanticAction(events) == null }
        .map { touch -> touch.timestamp - start }
        .filter { offset -> offset >= 0L }
        .sorted()
        .toList()
}
