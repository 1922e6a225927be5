/*
 * Integer event kind constants, available as compile-time values.
 */
package ai.dalravex.companion.runtime.local

object LocalNostrKind {
    const val TEXT_NOTE = 1
    const val CLAW_MOBILE_AGENT_MESSAGE = 31337
    const val CLAW_MOBILE_SKILL_PACKAGE = 31338
}
