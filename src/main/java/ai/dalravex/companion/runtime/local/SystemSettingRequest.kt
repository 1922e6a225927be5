/*
 * Describes one requested system setting action, with an optional value, enabled flag and mode.
 */
package ai.dalravex.companion.runtime.local

private data class SystemSettingRequest(
    val action: String,
    val value: String? = null,
    val enabled: Boolean? = null,
    val mode: String? = null,
)
