/*
 * An IOException whose message names the token parameter that the model does not support.
 */
package ai.dalravex.companion.runtime.local

import java.io.IOException

internal class UnsupportedTokenParameterException(parameter: String) :
    IOException("Model does not support `$parameter`.")
