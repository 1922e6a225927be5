/*
 * Holds one queued demo-trace screenshot request; the enqueue timestamp defaults to the
 * elapsed-realtime clock reading taken when the request is constructed.
 */
package ai.dalravex.companion.accessibility

import android.os.SystemClock

internal data class DemoTraceScreenshotRequest(
    val sessionId: String,
    val kind: DemoTraceScreenshotKind,
    val reason: String,
    val eventId: String? = null,
    val eventTime: Long? = null,
    val expectedPackageName: String = "",
    val expectedClassName: String = "",
    val enqueuedAtElapsedRealtime: Long = SystemClock.elapsedRealtime()
) {
    /**
     * Null, empty or whitespace-only event ids all count as no key event.
     */
    val hasKeyEvent: Boolean
        get() = !eventId.isNullOrBlank()
}
