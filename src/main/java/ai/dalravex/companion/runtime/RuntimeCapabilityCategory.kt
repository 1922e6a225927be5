/*
 * The area a capability belongs to; RuntimeCapability defaults to System.
 */
package ai.dalravex.companion.runtime

enum class RuntimeCapabilityCategory {
    AgentCore,
    Context,
    Network,
    Media,
    Artifacts,
    Memory,
    Skills,
    Communication,
    System,
    PersonalData,
    Backend,
}
