/*
 * Names three local runtime stages, each with a stable string id and the message shown once that
 * stage is ready.
 */
package ai.dalravex.companion.runtime.local

internal enum class LocalCapabilityStage(
    val id: String,
    val readyMessage: String,
) {
    AppLocal(
        id = "app_local",
        readyMessage = "Runtime is ready for tasks, memory, skills, and safe Android handoffs.",
    ),
    AppLocalAccessibility(
        id = "app_local_accessibility",
        readyMessage = "Runtime is ready with screen access and phone-control tools.",
    ),
    AppLocalAdb(
        id = "app_local_adb",
        readyMessage = "Runtime is ready with ADB bridge capability.",
    ),
}
