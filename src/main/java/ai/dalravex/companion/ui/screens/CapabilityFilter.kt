/*
 * Lists capability filters with display labels; matches tests a capability against one, and All
 * accepts every capability.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RuntimeCapability

internal enum class CapabilityFilter(val label: String) {
    All("All"),
    Ready("Ready"),
    SetupNeeded("Setup needed"),
    Sensitive("Sensitive"),
    ;

    fun matches(capability: RuntimeCapability): Boolean =
        when (this) {
            All -> true
            // Ready and SetupNeeded look only at the capability's state; Sensitive receives the
            // whole capability.
            Ready -> isAvailableNow(capability.state)
            SetupNeeded -> needsSetupAttention(capability.state)
            Sensitive -> isSensitiveCapability(capability)
        }
}
