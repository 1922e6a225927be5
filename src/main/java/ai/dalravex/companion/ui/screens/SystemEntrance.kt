/*
 * Describes an entry card: its texts, its capability ids and the action run on click.
 */
package ai.dalravex.companion.ui.screens

internal data class SystemEntrance(
    val title: String,
    val subtitle: String,
    val capabilityIds: List<String>,
    val actionLabel: String,
    val onClick: () -> Unit
)
