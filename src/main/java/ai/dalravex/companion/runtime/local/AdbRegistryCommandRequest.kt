/*
 * Holds a requested action with optional namespace, key, service, package name and query.
 */
package ai.dalravex.companion.runtime.local

private data class AdbRegistryCommandRequest(
    val action: String,
    val namespace: String? = null,
    val key: String? = null,
    val service: String? = null,
    val packageName: String? = null,
    val query: String? = null,
)
