/*
 * Talks to a Nostr relay over a fresh WebSocket for each call. Publish sends an EVENT frame and
 * waits for the matching OK. Fetch sends a REQ subscription and collects EVENT frames until EOSE.
 * OkHttp listener callbacks are bridged to the suspending caller through a CompletableDeferred,
 * and the first decisive callback completes it. Each call waits at most 5 seconds and then closes
 * the socket with code 1000 in a finally block.
 */
package ai.dalravex.companion.runtime.local

import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the scheme is checked, case-insensitively after trimming; host and path are left to
 * OkHttp's request builder.
 */
fun String.isRelayUrl(): Boolean {
    val value = trim().lowercase()
    return value.startsWith("wss://") || value.startsWith("ws://")
}

class LocalNostrRelayClient {
    /**
     * One client serves every socket this instance opens. A connect attempt gives up after 4
     * seconds, and a read timeout of 0 disables the per-read limit, so an idle socket is not
     * dropped. Each call's total wait is bounded by its own 5-second withTimeoutOrNull.
     */
    private val client =
        OkHttpClient
            .Builder()
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .build()

    /**
     * Returns accepted = true only when the relay sends OK for this event's id with a true flag. A
     * bad URL, a NOTICE, a failure, a close or 5 seconds of silence all return accepted = false.
     */
    suspend fun publish(
        relayUrl: String,
        event: LocalNostrEvent,
    ): LocalNostrPublishResult =
        withContext(Dispatchers.IO) {
            if (!relayUrl.isRelayUrl()) {
                return@withContext LocalNostrPublishResult(
                    relayUrl = relayUrl,
                    accepted = false,
                    message = "Invalid relay URL.",
                )
            }
            val body = JSONArray().put("EVENT").put(event.toJson()).toString()
            // Completed from OkHttp's callback threads; complete ignores every value after the
            // first, so whichever decisive frame or event arrives first sets the result.
            val result = CompletableDeferred<LocalNostrPublishResult>()
            val socket =
                client.newWebSocket(
                    Request.Builder().url(relayUrl).build(),
                    object : WebSocketListener() {
                        override fun onOpen(
                            webSocket: WebSocket,
                            response: Response,
                        ) {
                            // The frame is sent only after the handshake succeeds; a failed
                            // handshake reaches onFailure instead.
                            webSocket.send(body)
                        }

                        override fun onMessage(
                            webSocket: WebSocket,
                            text: String,
                        ) {
                            val envelope = parseRelayEnvelope(text)
                            // OK frames for other event ids are ignored and the wait continues. A
                            // blank reason becomes "Accepted." or "Rejected." depending on the
                            // flag.
                            if (envelope.type == "OK" && envelope.eventId == event.id) {
                                result.complete(
                                    LocalNostrPublishResult(
                                        relayUrl = relayUrl,
                                        accepted = envelope.accepted,
                                        message = envelope.message.ifBlank { if (envelope.accepted) "Accepted." else "Rejected." },
                                    ),
                                )
                            } else if (envelope.type == "NOTICE") {
                                // Any NOTICE ends the publish as not accepted, whichever event it
                                // concerns.
                                result.complete(
                                    LocalNostrPublishResult(
                                        relayUrl = relayUrl,
                                        accepted = false,
                                        message = envelope.message,
                                    ),
                                )
                            }
                        }

                        override fun onFailure(
                            webSocket: WebSocket,
                            t: Throwable,
                            response: Response?,
                        ) {
                            // t.message can be null, hence the fallback text.
                            result.complete(
                                LocalNostrPublishResult(
                                    relayUrl = relayUrl,
                                    accepted = false,
                                    message = t.message ?: "Relay failed.",
                                ),
                            )
                        }

                        override fun onClosed(
                            webSocket: WebSocket,
                            code: Int,
                            reason: String,
                        ) {
                            if (!result.isCompleted) {
                                result.complete(
                                    LocalNostrPublishResult(
                                        relayUrl = relayUrl,
                                        accepted = false,
                                        message = reason.ifBlank { "Relay closed." },
                                    ),
                                )
                            }
                        }
                    },
                )
            try {
                withTimeoutOrNull(5_000) { result.await() }
                    ?: LocalNostrPublishResult(relayUrl = relayUrl, accepted = false, message = "No relay acknowledgement.")
            } finally {
                // Runs on every path, including timeout and cancellation of the caller, so no
                // socket outlives the call.
                socket.close(1000, null)
            }
        }

    /**
     * Sends one REQ carrying all filters and returns whatever the relay streamed before EOSE, a
     * close, a failure or the 5-second limit.
     */
    suspend fun fetch(
        relayUrl: String,
        filters: List<JSONObject>,
    ): LocalNostrFetchResult =
        withContext(Dispatchers.IO) {
            if (!relayUrl.isRelayUrl()) {
                return@withContext LocalNostrFetchResult(
                    relayUrl = relayUrl,
                    events = emptyList(),
                    notices = emptyList(),
                    ok = false,
                    message = "Invalid relay URL.",
                )
            }
            // The prefix plus the first 8 UUID characters, for example "dalravex-1a2b3c4d".
            val subId = "dalravex-${UUID.randomUUID().toString().take(8)}"
            // Builds ["REQ", subId, filter1, filter2, ...]; an empty filters list gives just
            // ["REQ", subId].
            val body =
                JSONArray()
                    .put("REQ")
                    .put(subId)
                    .also { array -> filters.forEach(array::put) }
                    .toString()
            // Appended to by listener callbacks and copied with toList whenever a result is built,
            // so the returned lists are snapshots.
            val events = mutableListOf<LocalNostrEvent>()
            val notices = mutableListOf<String>()
            val result = CompletableDeferred<LocalNostrFetchResult>()
            val socket =
                client.newWebSocket(
                    Request.Builder().url(relayUrl).build(),
                    object : WebSocketListener() {
                        override fun onOpen(
                            webSocket: WebSocket,
                            response: Response,
                        ) {
                            webSocket.send(body)
                        }

                        override fun onMessage(
                            webSocket: WebSocket,
                            text: String,
                        ) {
                            val envelope = parseRelayEnvelope(text)
                            // An EVENT whose payload fails to parse adds nothing. OK, CLOSED and
                            // unknown frames are ignored.
                            when (envelope.type) {
                                "EVENT" -> envelope.event?.let(events::add)
                                "EOSE" ->
                                    result.complete(
                                        LocalNostrFetchResult(
                                            relayUrl = relayUrl,
                                            events = events.toList(),
                                            notices = notices.toList(),
                                            ok = true,
                                            message = "EOSE received.",
                                        ),
                                    )
                                "NOTICE" -> notices += envelope.message
                            }
                        }

                        override fun onFailure(
                            webSocket: WebSocket,
                            t: Throwable,
                            response: Response?,
                        ) {
                            // A failure keeps the events and notices gathered before it but
                            // reports ok = false.
                            result.complete(
                                LocalNostrFetchResult(
                                    relayUrl = relayUrl,
                                    events = events.toList(),
                                    notices = notices.toList(),
                                    ok = false,
                                    message = t.message ?: "Relay failed.",
                                ),
                            )
                        }

                        override fun onClosed(
                            webSocket: WebSocket,
                            code: Int,
                            reason: String,
                        ) {
                            // A close before EOSE still reports ok = true along with
                            // whatever was collected.
                            if (!result.isCompleted) {
                                result.complete(
                                    LocalNostrFetchResult(
                                        relayUrl = relayUrl,
                                        events = events.toList(),
                                        notices = notices.toList(),
                                        ok = true,
                                        message = reason.ifBlank { "Relay closed." },
                                    ),
                                )
                            }
                        }
                    },
                )
            try {
                // A timeout without EOSE is reported as a completed sync window, also with
                // ok = true. ok is false only for an invalid URL or a socket
                // failure.
                withTimeoutOrNull(5_000) { result.await() }
                    ?: LocalNostrFetchResult(
                        relayUrl = relayUrl,
                        events = events.toList(),
                        notices = notices.toList(),
                        ok = true,
                        message = "Sync window completed.",
                    )
            } finally {
                // The subscription ends only by dropping the socket; no CLOSE frame for subId is
                // sent.
                socket.close(1000, null)
            }
        }

    /**
     * Reads a frame by its first array element. EVENT takes the object at index 2, OK reads the
     * id, flag and reason at indexes 1 to 3, and NOTICE reads its text at index 1. Missing entries
     * fall back to opt defaults. If anything inside throws, the frame becomes UNKNOWN with its
     * first 160 characters as the message.
     */
    private fun parseRelayEnvelope(text: String): RelayEnvelope =
        runCatching {
            val array = JSONArray(text)
            val type = array.optString(0)
            when (type) {
                "EVENT" -> RelayEnvelope(type = type, event = array.optJSONObject(2)?.let(LocalNostrEvent::fromJson))
                "EOSE" -> RelayEnvelope(type = type)
                "OK" -> RelayEnvelope(type = type, eventId = array.optString(1), accepted = array.optBoolean(2, false), message = array.optString(3))
                "NOTICE" -> RelayEnvelope(type = type, message = array.optString(1))
                else -> RelayEnvelope(type = type)
            }
        }.getOrElse { RelayEnvelope(type = "UNKNOWN", message = text.take(160)) }

    /**
     * Fields a frame type does not use keep their defaults, so callers check type before reading
     * eventId, accepted or event.
     */
    private data class RelayEnvelope(
        val type: String,
        val eventId: String = "",
        val accepted: Boolean = false,
        val message: String = "",
        val event: LocalNostrEvent? = null,
    )
}
