/*
 * The four states that a single health check can report.
 */
package ai.dalravex.companion.runtime

enum class RuntimeHealthCheckState {
    Online,
    Degraded,
    Offline,
    Unknown,
}
