/*
 * Readiness states; RuntimeCapability has no default, so each instance must pick one.
 */
package ai.dalravex.companion.runtime

enum class RuntimeCapabilityState {
    Available,
    Frontend,
    RequiresPermission,
    RequiresConfirmation,
    NeedsSetup,
    Planned,
    Unavailable,
    Unknown,
}
