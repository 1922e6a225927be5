/*
 * Outcome of sharing a skill; the defaults describe a failed, empty result.
 */
package ai.dalravex.companion.runtime

data class SkillShareResult(
    val success: Boolean = false,
    val message: String = "",
    val packageJson: String = "",
    val packageId: String? = null,
    val skillName: String? = null,
    val sizeBytes: Long? = null,
)
