/*
 * Records the package, class, event type and time of a window event.
 */
package ai.dalravex.companion.accessibility

internal data class WindowState(
    val packageName: String,
    val className: String,
    val eventType: String,
    val eventTime: Long,
)
