/*
 * Shared string constants for capability ids, so every caller compares against the same spelling
 * instead of repeating the literals.
 */
package ai.dalravex.companion.runtime

object RuntimeCapabilityIds {
    const val AgentCore = "agent_core"
    const val RemoteOpenClaw = "remote_openclaw"
    const val Model = "model"
    const val ScreenRead = "screen_read"
    const val Skills = "skills"
    const val Memory = "memory"
    const val PhoneControl = "phone_control"
    const val Notifications = "notifications"
    const val Shell = "shell"
    const val Adb = "adb"
    const val Social = "social"
}
