/*
 * One entry of the event list in RunProgress; only type and label are required.
 */
package ai.dalravex.companion.runtime

data class RunProgressEvent(
    val type: String,
    val label: String,
    val detail: String? = null,
    val at: Long? = null
)
