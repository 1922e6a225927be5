package ai.dalravex.companion.ui.screens

/**
 * A gateway refusal already carries the gateway's own message (or one naming the HTTP status);
 * other failures, such as no network, show their message or, lacking one, their type.
 */
internal fun gatewayStatusMessage(error: Exception): String =
    error.message?.trim().orEmpty().ifBlank { error.javaClass.simpleName }
