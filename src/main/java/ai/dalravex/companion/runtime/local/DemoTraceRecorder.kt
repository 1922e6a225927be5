package ai.dalravex.companion.runtime.local

/**
 * Holds the one demo recording in progress. The Skills screen starts and stops it; the
 * Accessibility service adds the events and timeline frames it sees meanwhile, tagged with the
 * session id so a late frame from an earlier recording is dropped.
 */
object DemoTraceRecorder {
    private val lock = Any()
    private var session: DemoTraceSession? = null
    /** What snapshot() shows once no recording is active: the last stopped trace, or empty. */
    private var lastTrace = DemoTraceSnapshot()

    fun start(goal: String): DemoTraceSnapshot = synchronized(lock) {
        val now = System.currentTimeMillis()
        val started = DemoTraceSession(id = "demo-$now", goal = goal.trim(), startedAt = now)
        session = started
        started.toSnapshot(active = true)
    }

    /**
     * Ends the recording. The last frame that counts as a stage is the external app's end state;
     * the service never records DalraVex's own screens.
     */
    fun stop(): DemoTraceSnapshot = synchronized(lock) {
        val current = session ?: return@synchronized lastTrace
        session = null
        lastTrace = current.toSnapshot(active = false, stoppedAt = System.currentTimeMillis())
        lastTrace
    }

    fun cancel(): DemoTraceSnapshot = synchronized(lock) {
        session = null
        lastTrace = DemoTraceSnapshot()
        lastTrace
    }

    fun snapshot(): DemoTraceSnapshot = synchronized(lock) {
        session?.toSnapshot(active = true) ?: lastTrace
    }

    internal fun activeSessionId(): String? = synchronized(lock) { session?.id }

    /** False when sessionId is not the active recording. */
    internal fun recordEvent(sessionId: String, event: DemoTraceEvent): Boolean = synchronized(lock) {
        val current = session?.takeIf { it.id == sessionId } ?: return@synchronized false
        session = current.copy(events = current.events + event)
        true
    }

    internal fun recordUiSnapshot(sessionId: String, snapshot: DemoUiSnapshot): Boolean = synchronized(lock) {
        val current = session?.takeIf { it.id == sessionId } ?: return@synchronized false
        session = current.copy(uiSnapshots = current.uiSnapshots + snapshot)
        true
    }

    /**
     * The rule-based SKILL.md draft of a finished recording: steps read straight from the trace,
     * with the raw events and screens kept below them as evidence. The refiner saves it as it is
     * when no model is configured, so it already says draft, demo source and app scope (with no
     * scope a skill counts as a read-only tool skill). Name and description stay unquoted so the
     * refiner can still recognise the placeholder identity and replace it.
     */
    fun buildSkillMarkdown(trace: DemoTraceSnapshot, skillName: String, summary: String): String {
        val name = skillName.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: "Recorded Android Demo"
        val description = summary.replace(Regex("\\s+"), " ").trim()
        val goal = trace.goal.replace(Regex("\\s+"), " ").trim()
        val packages = trace.workflowPackages()
        val steps = demoSteps(trace.events)
        val frames = trace.uiSnapshots
            .filter { it.stageEligible && !isIgnoredDemoPackage(it.packageName) }
            .map { "`${it.packageName}` / `${it.className.substringAfterLast('.')}`" }
            // Consecutive frames of the same screen are one entry.
            .fold(mutableListOf<String>()) { frames, frame ->
                if (frames.lastOrNull() != frame) frames.add(frame)
                frames
            }
        val markdown = buildString {
            appendLine("---")
            appendLine("name: $name")
            appendLine("description: $description")
            appendLine("status: draft")
            appendLine("risk: medium")
            appendLine("scope: app")
            appendLine("source: demo")
            appendLine("tags: [demo]")
            appendLine("---")
            appendLine()
            appendLine("# $name")
            appendLine()
            appendLine(description)
            appendLine()
            appendLine("## Primary Use")
            appendLine()
            // A blank goal leaves the generic wording, which the refiner does not take for a goal.
            appendLine(goal.ifBlank { "Recorded Android app workflow" })
            appendLine()
            appendLine("## When To Use")
            appendLine()
            appendLine("- A task asks for the same outcome as the demonstration.")
            if (packages.isNotEmpty()) {
                appendLine("- The work happens in ${packages.joinToString(" then ") { "`$it`" }}.")
            }
            appendLine()
            appendLine("## Demo Steps")
            appendLine()
            if (steps.isEmpty()) {
                appendLine("- No reusable steps were captured; the timeline below shows the screens visited.")
            } else {
                steps.forEach { appendLine("- $it") }
            }
            appendLine()
            appendLine("## App-Local Demo Trace")
            appendLine()
            append("- captured: ").append(trace.events.size).append(" events, ")
                .append(trace.uiSnapshots.size).appendLine(" timeline frames")
            trace.events.take(MAX_TRACE_EVENTS).forEachIndexed { index, event ->
                val point = event.point?.let { " [${it.x}, ${it.y}]" }.orEmpty()
                val resourceId = event.resourceId.takeIf { it.isNotBlank() }?.let { " (`$it`)" }.orEmpty()
                appendLine("- ${index + 1}. ${event.type.displayName} `${event.stepLabel()}`$point$resourceId in `${event.packageName}`")
            }
            if (frames.isNotEmpty()) {
                appendLine()
                appendLine("## UI Snapshot Timeline")
                appendLine()
                frames.take(MAX_TIMELINE_FRAMES).forEach { appendLine("- $it") }
            }
            trace.finalExternalState?.let { state ->
                appendLine()
                appendLine("## Final External App State")
                appendLine()
                appendLine("- The demo ended on `${state.packageName}` / `${state.className.substringAfterLast('.')}`.")
            }
            appendLine()
            appendLine("## Execution Guidance")
            appendLine()
            trace.primaryPackage()?.let { appendLine("- Open `$it` directly rather than navigating through DalraVex.") }
            appendLine("- Inspect the current screen before each step and find controls by their visible labels, not by the recorded coordinates.")
            appendLine("- Where the demo typed text, type the values of the current task instead.")
            appendLine("- Ask before sending messages, purchasing, deleting, posting, or changing account or security settings.")
            appendLine("- The last recorded screen is where the demo stopped; check the outcome on screen before reporting success.")
            appendLine()
            appendLine("## Repair Guidance")
            appendLine()
            appendLine("- If a control from the demo is missing, scroll or open the app's menu and look for the same label.")
            appendLine("- If the app opens on another screen, go back to the screen where the first step applies.")
            appendLine("- If the app's layout has changed, record another demo for this skill.")
        }
        return markdown.withDemoWorkflowMetadata(trace)
    }

    /**
     * The user's actions in order: an "Open" step whenever the app changes, then taps, long presses,
     * selections, typing and scrolls. Focus, window and touch events are noise here, and a run of
     * typing into one field or scrolling one view is a single step.
     */
    private fun demoSteps(events: List<DemoTraceEvent>): List<String> {
        val steps = mutableListOf<String>()
        var currentPackage: String? = null
        var previous: DemoTraceEvent? = null
        events
            .filter { it.type in STEP_EVENT_TYPES && !isIgnoredDemoPackage(it.packageName) }
            .forEach { event ->
                val repeatsPrevious = event.type in REPEATING_EVENT_TYPES &&
                    previous?.let { it.type == event.type && it.sameControlAs(event) } == true
                if (event.packageName != currentPackage) {
                    currentPackage = event.packageName
                    steps += "Open `${event.packageName}`"
                } else if (repeatsPrevious) {
                    steps.removeAt(steps.lastIndex)
                }
                steps += "${event.type.displayName.replaceFirstChar { it.uppercase() }} `${event.stepLabel()}`"
                previous = event
            }
        return steps.take(MAX_DEMO_STEPS)
    }

    private fun DemoTraceEvent.stepLabel(): String =
        label.ifBlank { className.substringAfterLast('.').ifBlank { "unlabeled control" } }

    private fun DemoTraceEvent.sameControlAs(other: DemoTraceEvent): Boolean =
        packageName == other.packageName && className == other.className && resourceId == other.resourceId

    private val STEP_EVENT_TYPES = setOf(
        DemoTraceEventType.ViewClicked,
        DemoTraceEventType.ViewLongClicked,
        DemoTraceEventType.ViewSelected,
        DemoTraceEventType.ViewTextChanged,
        DemoTraceEventType.ViewScrolled,
    )
    private val REPEATING_EVENT_TYPES = setOf(DemoTraceEventType.ViewTextChanged, DemoTraceEventType.ViewScrolled)
    private const val MAX_DEMO_STEPS = 40
    private const val MAX_TRACE_EVENTS = 60
    private const val MAX_TIMELINE_FRAMES = 30

    private fun DemoTraceSession.toSnapshot(active: Boolean, stoppedAt: Long? = null): DemoTraceSnapshot {
        return DemoTraceSnapshot(
            id = id,
            goal = goal,
            active = active,
            startedAt = startedAt,
            stoppedAt = stoppedAt,
            events = events,
            uiSnapshots = uiSnapshots,
            finalExternalState = if (active) null else uiSnapshots.lastOrNull { it.stageEligible } ?: uiSnapshots.lastOrNull(),
        )
    }
}
