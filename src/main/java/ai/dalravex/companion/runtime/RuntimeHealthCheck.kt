/*
 * One health-check entry: an id, a label, a state and an optional detail.
 */
package ai.dalravex.companion.runtime

data class RuntimeHealthCheck(
    val id: String,
    val label: String,
    val state: RuntimeHealthCheckState,
    val detail: String? = null,
)
