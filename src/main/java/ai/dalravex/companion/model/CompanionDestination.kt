/*
 * Enumerates app destinations with display titles, which can differ from the names, as Agents
 * shows "Social".
 */
package ai.dalravex.companion.model

enum class CompanionDestination(val title: String) {
    Home("Home"),
    Tasks("Tasks"),
    Agents("Social"),
    Skills("Skills"),
    Settings("Settings"),
    Capabilities("Capabilities"),
    SystemEntrances("System"),
    RuntimeTools("Tools"),
    SharePreview("Share"),
}
