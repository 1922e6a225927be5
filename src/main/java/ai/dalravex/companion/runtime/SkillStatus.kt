/*
 * Status values a skill summary carries, listed from Draft to Broken.
 */
package ai.dalravex.companion.runtime

enum class SkillStatus { Draft, Approved, Tested, Trusted, Broken }
