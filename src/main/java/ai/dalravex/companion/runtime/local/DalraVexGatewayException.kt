/*
 * IOException that carries a numeric status code and a string error code alongside its message.
 */
package ai.dalravex.companion.runtime.local

import java.io.IOException

class DalraVexGatewayException(
    val statusCode: Int,
    val errorCode: String,
    message: String,
) : IOException(message)
