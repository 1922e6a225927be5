/*
 * Holds the built-in ADB endpoint settings and the last check result; endpoint joins host and port
 * as "host:port".
 */
package ai.dalravex.companion.runtime.local

data class LocalAdbConfig(
    val enabled: Boolean = false,
    val host: String = "127.0.0.1",
    val port: Int = 5555,
    val lastVerifiedAt: Long = 0L,
    val lastStatus: String = "",
) {
    val endpoint: String
        get() = "$host:$port"
}
