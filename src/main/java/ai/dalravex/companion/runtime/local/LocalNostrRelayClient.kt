package ai.dalravex.companion.runtime.local

/**
 * Only the scheme is checked. Case and surrounding whitespace are ignored.
 */
fun String.isRelayUrl(): Boolean {
    val value = trim().lowercase()
    return value.startsWith("wss://") || value.startsWith("ws://")
}
