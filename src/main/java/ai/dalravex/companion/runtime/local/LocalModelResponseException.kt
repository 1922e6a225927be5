/*
 * An IOException from a model response that also carries its token usage, which may be null.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunTokenUsage
import java.io.IOException

internal class LocalModelResponseException(
    message: String,
    val tokenUsage: RunTokenUsage?,
    cause: Throwable? = null,
) : IOException(message, cause)
