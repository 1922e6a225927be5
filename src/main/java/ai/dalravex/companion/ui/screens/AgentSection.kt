/*
 * Lists the agent screen's sections in declaration order, each pairing a heading with a one-line
 * description of what it offers.
 */
package ai.dalravex.companion.ui.screens

internal enum class AgentSection(val title: String, val subtitle: String) {
    Chats("Chats", "Choose a conversation and send messages."),
    TrustedAgents("Trusted Contacts", "Add and review trusted DalraVex contacts."),
    SkillImports("Skill Imports", "Review shared skills before importing them."),
    RelayInbox("Relay Inbox", "Identity, relay sync, and inbox transport.")
}
