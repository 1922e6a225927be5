/*
 * Progress snapshot with required text; detail, timestamp and event list are optional.
 */
package ai.dalravex.companion.runtime

data class RunProgress(
    val text: String,
    val detail: String? = null,
    val updatedAt: Long? = null,
    val events: List<RunProgressEvent> = emptyList()
)
