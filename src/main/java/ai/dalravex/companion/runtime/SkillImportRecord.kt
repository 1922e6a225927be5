/*
 * Records one import's status, optional timestamps, source, package details, raw package JSON and
 * the accepted skill id, if any.
 */
package ai.dalravex.companion.runtime

data class SkillImportRecord(
  val importId: String,
  val status: String,
  val createdAt: Long? = null,
  val updatedAt: Long? = null,
  val source: SkillImportSource = SkillImportSource(),
  val packageInfo: SkillSharePackageInfo = SkillSharePackageInfo(),
  val packageJson: String = "",
  val acceptedSkillId: String? = null,
)
