/*
 * Describes one local tool; unless set, it is Medium risk, needs no approval and falls in the
 * General permission group.
 */
package ai.dalravex.companion.runtime.local

data class LocalToolSpec(
    val id: String,
    val name: String,
    val description: String,
    val risk: LocalToolRisk = LocalToolRisk.Medium,
    val requiresApproval: Boolean = false,
    val permissionGroup: LocalToolPermissionGroup = LocalToolPermissionGroup.General,
)
