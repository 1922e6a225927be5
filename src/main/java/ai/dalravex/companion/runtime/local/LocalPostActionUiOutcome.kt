/*
 * Three post-action UI outcomes, each carrying its lowercase wireValue string.
 */
package ai.dalravex.companion.runtime.local

enum class LocalPostActionUiOutcome(
    val wireValue: String,
) {
    Changed("changed"),
    Unchanged("unchanged"),
    Unavailable("unavailable"),
}
