package ai.dalravex.companion.runtime

import ai.dalravex.companion.runtime.local.LocalAppRuntimeClient

private suspend fun LocalAppRuntimeClient.hasSkill(id: String): Boolean {
    return listSkills().any { it.id == id }
}

private fun RuntimeCommandResult.mergeOptionalBackend(
    remote: RuntimeCommandResult?,
    verb: String,
): RuntimeCommandResult {
    // A local failure is returned unchanged; the remote result only changes the message of a local
    // success.
    if (!success) return this
    return if (remote?.success == true) {
        copy(message = "Runtime $verb. Optional Shell Runtime $verb.")
    } else {
        copy(message = "Runtime $verb. Optional Shell Runtime is not connected.")
    }
}

private fun mergeCommandResults(
    local: RuntimeCommandResult,
    remote: RuntimeCommandResult?,
    successMessage: String,
): RuntimeCommandResult {
    // Reports success if either side succeeded; when both fail, the remote failure is returned if
    // present, otherwise the local one.
    return if (local.success || remote?.success == true) {
        RuntimeCommandResult(success = true, message = successMessage)
    } else {
        remote ?: local
    }
}

private fun List<RuntimeHealthCheck>.dedupeChecks(): List<RuntimeHealthCheck> {
    // Keeps the first check for each id, in original order.
    return fold(emptyList()) { acc, item ->
        if (acc.any { it.id == item.id }) acc else acc + item
    }
}

// Keeps the first capability per id, unless a later one replaces an Unknown state with a known one.
private fun List<RuntimeCapability>.dedupeCapabilities(): List<RuntimeCapability> {
    return fold(emptyList()) { acc, item ->
        val existing = acc.firstOrNull { it.id == item.id }
        when {
            existing == null -> acc + item
            existing.state == RuntimeCapabilityState.Unknown && item.state != RuntimeCapabilityState.Unknown -> {
                acc.map { if (it.id == item.id) item else it }
            }
            else -> acc
        }
    }
}

private fun String.isLocalRunId(): Boolean = startsWith("local-")
