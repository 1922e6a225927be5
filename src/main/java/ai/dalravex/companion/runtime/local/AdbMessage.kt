/*
 * Carries one ADB message's command code, two integer arguments and byte payload.
 */
package ai.dalravex.companion.runtime.local

internal data class AdbMessage(
    val command: Int,
    val arg0: Int,
    val arg1: Int,
    val payload: ByteArray,
)
