/*
 * Bundles the goal, string parameters, failed step, replaced segment, resume checks, failure
 * evidence and an action cap into one value.
 */
package ai.dalravex.companion.runtime.local

data class LocalFastPathRepairRequest(
  val userGoal: String,
  val parameters: Map<String, String>,
  val failedStep: String,
  val replacedSegment: String,
  val resumeChecks: String,
  val failureEvidence: String,
  val maxActions: Int,
)
