// Stand-in for the public Nostr relays that Social messaging goes through (wss://nos.lol,
// wss://relay.damus.io, wss://relay.primal.net by default). A relay is a setting of the app (the
// Agent ID's relay list, and a contact's), so a test points that list at this relay's
// ws://127.0.0.1 URL. It speaks NIP-01 over a websocket: it keeps each EVENT it is sent and
// answers OK (false when the id is not the hash of the event), answers REQ with the stored events
// that match any of its filters (ids, authors, kinds, #p/#e and other one-letter tags, since,
// until, limit), newest first, then EOSE, sends later matching events to each subscription until
// its CLOSE, and answers NOTICE to what it can't read. Unlike a public relay it does not check
// signatures (the app checks them on receipt) or replace replaceable kinds.
package ai.dalravex.companion.stubs

import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class NostrRelayStandIn : Dispatcher() {
    private val server = MockWebServer()

    /** Every event stored, oldest first, so a test can read what the app published. */
    val events = CopyOnWriteArrayList<JSONObject>()

    /** Open subscriptions: socket to (subscription id to its filters). */
    private val subscriptions = ConcurrentHashMap<WebSocket, MutableMap<String, List<JSONObject>>>()

    /** The relay URL to put in the app's relay list. */
    val url: String get() = "ws://127.0.0.1:${server.port}"

    /** Starts on a free port of 127.0.0.1 and returns [url]. */
    fun start(): String {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return url
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(Connection())

    private inner class Connection : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            subscriptions[webSocket] = ConcurrentHashMap()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = runCatching { JSONArray(text) }.getOrNull()
            when (frame?.optString(0)) {
                "EVENT" -> receive(webSocket, frame.optJSONObject(1))
                "REQ" -> {
                    val subscriptionId = frame.optString(1)
                    val filters = (2 until frame.length()).mapNotNull { frame.optJSONObject(it) }
                    query(filters).forEach { webSocket.send(JSONArray().put("EVENT").put(subscriptionId).put(it).toString()) }
                    webSocket.send(JSONArray().put("EOSE").put(subscriptionId).toString())
                    subscriptions[webSocket]?.put(subscriptionId, filters)
                }
                "CLOSE" -> subscriptions[webSocket]?.remove(frame.optString(1))
                else -> webSocket.send(JSONArray().put("NOTICE").put("error: unrecognized message").toString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            subscriptions.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            subscriptions.remove(webSocket)
        }
    }

    private fun receive(webSocket: WebSocket, event: JSONObject?) {
        val id = event?.optString("id").orEmpty()
        val (accepted, message) = when {
            event == null -> false to "invalid: not an event"
            id != eventId(event) -> false to "invalid: event id does not match"
            events.any { it.optString("id") == id } -> true to "duplicate: already have this event"
            else -> {
                events += event
                // Live subscriptions get the new event as it arrives.
                subscriptions.forEach { (socket, subs) ->
                    subs.forEach { (subscriptionId, filters) ->
                        if (filters.any { matches(it, event) }) {
                            socket.send(JSONArray().put("EVENT").put(subscriptionId).put(event).toString())
                        }
                    }
                }
                true to ""
            }
        }
        webSocket.send(JSONArray().put("OK").put(id).put(accepted).put(message).toString())
    }

    /** Each filter's newest `limit` matches, merged without repeats, newest first. */
    private fun query(filters: List<JSONObject>): List<JSONObject> =
        filters.flatMap { filter ->
            val matching = events.filter { matches(filter, it) }.sortedByDescending { it.optLong("created_at") }
            if (filter.has("limit")) matching.take(filter.optInt("limit")) else matching
        }.distinctBy { it.optString("id") }.sortedByDescending { it.optLong("created_at") }

    private fun matches(filter: JSONObject, event: JSONObject): Boolean {
        val createdAt = event.optLong("created_at")
        if (filter.has("since") && createdAt < filter.optLong("since")) return false
        if (filter.has("until") && createdAt > filter.optLong("until")) return false
        filter.optJSONArray("ids")?.let { ids -> if (ids.strings().none { event.optString("id").startsWith(it) }) return false }
        filter.optJSONArray("authors")?.let { authors -> if (authors.strings().none { event.optString("pubkey").startsWith(it) }) return false }
        filter.optJSONArray("kinds")?.let { kinds -> if ((0 until kinds.length()).none { kinds.optInt(it) == event.optInt("kind") }) return false }
        // "#p": ["<hex>"] keeps events with a ["p", "<hex>", ...] tag; the same for any letter.
        filter.keys().asSequence().filter { it.length == 2 && it[0] == '#' }.forEach { key ->
            val wanted = filter.optJSONArray(key)?.strings().orEmpty()
            val tags = event.optJSONArray("tags")?.let { tags -> (0 until tags.length()).mapNotNull { tags.optJSONArray(it) } }.orEmpty()
            if (tags.none { it.optString(0) == key.substring(1) && it.optString(1) in wanted }) return false
        }
        return true
    }

    private fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }

    /** NIP-01: the sha256 of [0, pubkey, created_at, kind, tags, content], serialized without spaces. */
    private fun eventId(event: JSONObject): String {
        val tags = event.optJSONArray("tags") ?: JSONArray()
        val serializedTags = (0 until tags.length()).joinToString(",", "[", "]") { index ->
            (tags.optJSONArray(index) ?: JSONArray()).strings().joinToString(",", "[", "]") { it.quoted() }
        }
        val serialized = "[0,${event.optString("pubkey").quoted()},${event.optLong("created_at")},${event.optInt("kind")}," +
            "$serializedTags,${event.optString("content").quoted()}]"
        return MessageDigest.getInstance("SHA-256").digest(serialized.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /** A JSON string escaped as NIP-01 says: only \n " \ \r \t \b \f; everything else as is. */
    private fun String.quoted(): String = buildString {
        append('"')
        for (char in this@quoted) {
            when (char) {
                '\n' -> append("\\n")
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                '\b' -> append("\\b")
                '\u000C' -> append("\\f")
                else -> append(char)
            }
        }
        append('"')
    }
}
