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
