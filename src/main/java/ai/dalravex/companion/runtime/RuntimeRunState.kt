/*
 * The states a run can be in; isTerminal treats only Done and Failed as final.
 */
package ai.dalravex.companion.runtime

enum class RuntimeRunState {
    Running,
    Done,
    Failed,
    Unknown,
}
