/*
 * Immutable description of a shared skill package.
 */
package ai.dalravex.companion.runtime

/**
 * Every field has a default, so it builds with no arguments; scope, status and risk are plain
 * strings.
 */
data class SkillSharePackageInfo(
    val packageId: String? = null,
    val sourceSkillId: String? = null,
    val name: String = "Shared skill",
    val description: String = "",
    val source: String = "",
    val scope: String = "",
    val status: String = "",
    val risk: String = "",
    val appPackage: String? = null,
    val senderPubkey: String? = null,
    val primaryUse: String = "",
)
