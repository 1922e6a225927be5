/*
 * A closed set of two backend scopes: AppLocal and OpenClaw.
 */
package ai.dalravex.companion.runtime

enum class RuntimeBackendScope {
    AppLocal,
    OpenClaw
}
