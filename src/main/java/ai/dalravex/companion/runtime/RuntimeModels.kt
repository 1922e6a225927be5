/*
 * Converts between capability states and health-check states, decides whether a run state is
 * final, and pulls the user-visible text out of a run status. The two state mappings are not
 * inverses. For example, RequiresConfirmation becomes Degraded, and Degraded maps back to
 * NeedsSetup. Frontend and Planned do not round-trip either.
 */
package ai.dalravex.companion.runtime

/**
 * Collapses the eight capability states into four; every state that needs setup, permission or
 * confirmation becomes Degraded.
 */
fun RuntimeCapabilityState.toHealthCheckState(): RuntimeHealthCheckState = when (this) {
    RuntimeCapabilityState.Available -> RuntimeHealthCheckState.Online
    RuntimeCapabilityState.Frontend -> RuntimeHealthCheckState.Online
    RuntimeCapabilityState.RequiresConfirmation -> RuntimeHealthCheckState.Degraded
    RuntimeCapabilityState.RequiresPermission -> RuntimeHealthCheckState.Degraded
    RuntimeCapabilityState.NeedsSetup -> RuntimeHealthCheckState.Degraded
    RuntimeCapabilityState.Planned -> RuntimeHealthCheckState.Unknown
    RuntimeCapabilityState.Unavailable -> RuntimeHealthCheckState.Offline
    RuntimeCapabilityState.Unknown -> RuntimeHealthCheckState.Unknown
}

/**
 * Degraded cannot recover its original capability state, so NeedsSetup is used for it.
 */
fun RuntimeHealthCheckState.toCapabilityState(): RuntimeCapabilityState = when (this) {
    RuntimeHealthCheckState.Online -> RuntimeCapabilityState.Available
    RuntimeHealthCheckState.Degraded -> RuntimeCapabilityState.NeedsSetup
    RuntimeHealthCheckState.Offline -> RuntimeCapabilityState.Unavailable
    RuntimeHealthCheckState.Unknown -> RuntimeCapabilityState.Unknown
}

/**
 * Unknown counts as non-terminal, the same as Running.
 */
fun RuntimeRunState.isTerminal(): Boolean = this == RuntimeRunState.Done || this == RuntimeRunState.Failed

/**
 * Prefers userText over prompt. Each is cleaned first, and a value that is null or blank after
 * cleaning falls through, so null is returned only when neither yields text.
 */
fun RunStatusResult.visibleUserText(): String? {
    return userText?.toVisibleUserText()?.takeIf { it.isNotBlank() }
        ?: prompt?.toVisibleUserText()?.takeIf { it.isNotBlank() }
}

fun String.toVisibleUserText(): String {
    val normalized = replace("\r\n", "\n").trim()
    // Everything from this marker onward is dropped, e.g. "Open maps\nLocal DalraVex skill
    // router…" gives "Open maps".
    val marker = "Local DalraVex skill router selected compact skill context below"
    // indexOf finds the first occurrence; when the marker is absent, the normalized text is
    // returned whole.
    val markerIndex = normalized.indexOf(marker)
    return if (markerIndex >= 0) normalized.substring(0, markerIndex).trim() else normalized
}
