/*
 * Connection states, each with a display label equal to its constant's name.
 */
package ai.dalravex.companion.model

enum class RuntimeConnectionStatus(val label: String) {
    Unknown("Unknown"),
    Connected("Connected"),
    Disconnected("Disconnected"),
}
