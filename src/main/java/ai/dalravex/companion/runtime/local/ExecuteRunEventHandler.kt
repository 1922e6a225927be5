/*
 * Routes each run progress event: UI telemetry goes to an in-memory list, and all other events are
 * appended to the stored run with a refreshed time and message.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunProgressEvent

internal class ExecuteRunEventHandler(
    private val runtimeTelemetryEvents: MutableList<RunProgressEvent>,
    private val client: LocalAppRuntimeClient,
    private val runId: String,
) : suspend (RunProgressEvent) -> Unit {
    override suspend fun invoke(event: RunProgressEvent) {
        // Telemetry events never reach the store or change the run's message.
        if (event.type == "run.ui_telemetry") {
            runtimeTelemetryEvents += event
            return
        }

        // If the event has no time, the current clock time is used.
        val at = event.at ?: System.currentTimeMillis()
        // Hidden event types keep the previous message but are still added to events.
        client.store.updateRun(runId) { existing ->
            existing.copy(
                updatedAt = at,
                message = if (event.type in HIDDEN_RUNTIME_EVENT_TYPES) existing.message else event.label,
                events = existing.events + event,
            )
        }
    }
}
