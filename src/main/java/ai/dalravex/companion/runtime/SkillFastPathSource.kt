/*
 * Origins of a fast path or route; both record types default to Unknown.
 */
package ai.dalravex.companion.runtime

enum class SkillFastPathSource {
    Demo,
    SuccessfulRun,
    Manual,
    Generated,
    Unknown,
}
