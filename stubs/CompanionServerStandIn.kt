// Stand-in for the shell runtime's companion server, the HTTP server that `dalravex server` runs in
// Termux on the companion port and HttpRuntimeClient calls at http://127.0.0.1:<port>. The start
// script starts it through TermuxStandIn's checkout, in its own process, with its output going to
// $DALRAVEX_HOME/logs/companion-server.log. It answers GET /v1/health (itself; the OpenClaw
// gateway, reachable while its port is open; the model key and gateway port that setup saved in
// ~/.openclaw/.env; the Termux shell), POST /v1/runtime/start|restart|stop (the gateway is not
// rebuilt: start opens a listener on the gateway port, stop closes it), GET /v1/runtime/log (its
// own log file) and the terminal under /v1/extensions/android/terminal/session (input runs in one
// bash session kept between calls, reset starts a new one). POST /v1/intent makes a run in the
// request's session and completes it with a chat completion (OpenAI-compatible) from the model whose
// key setup saved, asked at its provider's host, which the test's hosts file and trust store lead to
// the LLM stand-in. GET /v1/runs and /v1/runs/{id} give the runs with their state and answer;
// deleting or archiving a session takes its runs off the list. Skills, the Nostr identity and skill
// sharing are not set up here, and /v1/skills, Nostr's status and contacts and skill sharing's
// imports answer so. Anything else gets 404 "No route for <method> <path>", as the start script
// expects of a server without the route.
package ai.dalravex.companion.stubs

import ai.dalravex.companion.runtime.ssh.InstallAuthProvider
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object CompanionServerStandIn : Dispatcher() {
    private val home = File(System.getenv("HOME") ?: ".")
    private val logFile = File(System.getenv("DALRAVEX_HOME") ?: "$home/DalraVex", "logs/companion-server.log")
    private var gateway: ServerSocket? = null
    private var shell = Shell()
    private val runs = LinkedHashMap<String, JSONObject>()
    private val idRoute = Regex("^/v1/(runs|sessions)/([^/]+)")

    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.firstOrNull()?.toIntOrNull() ?: 8765
        Runtime.getRuntime().addShutdownHook(Thread { shell.process.destroy() })
        MockWebServer().apply { dispatcher = CompanionServerStandIn }.start(InetAddress.getByName("127.0.0.1"), port)
        println("Companion server listening on 127.0.0.1:$port")
        Thread.currentThread().join()
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.orEmpty().substringBefore('?')
        println("${request.method} $path")
        // A run's or session's id stands as {id} in the route.
        val id = idRoute.find(path)?.groupValues?.get(2)
        val body = when ("${request.method} ${path.replace(idRoute, "/v1/\$1/{id}")}") {
            "GET /v1/health" -> health()
            "POST /v1/runtime/start" -> startGateway()
            "POST /v1/runtime/restart" -> stopGateway().let { startGateway() }
            "POST /v1/runtime/stop" -> stopGateway()
            "GET /v1/runtime/log" -> logFile.readText().let {
                JSONObject().put("success", true).put("text", it).put("path", logFile.path).put("exists", true)
                    .put("size", logFile.length()).put("updatedAt", logFile.lastModified())
            }
            "GET /v1/extensions/android/terminal/session" -> shell.session("Shell session loaded.")
            "POST /v1/extensions/android/terminal/session/input" ->
                shell.session("Input sent.", JSONObject(request.body.readUtf8()).getString("text"))
            "POST /v1/extensions/android/terminal/session/reset" -> {
                shell.process.destroy()
                shell = Shell()
                shell.session("Shell restarted.")
            }
            "POST /v1/intent" -> submitIntent(JSONObject(request.body.readUtf8()))
            "GET /v1/runs" -> JSONObject().put("runs", JSONArray(runs.values))
            "GET /v1/runs/{id}" -> runs[id] ?: return MockResponse().setResponseCode(404).setBody("Run $id not found")
            "DELETE /v1/sessions/{id}", "POST /v1/sessions/{id}/archive" -> {
                runs.values.removeAll { it.getString("sessionId") == id }
                JSONObject().put("message", "Session $id left the list.")
            }
            "GET /v1/skills" -> JSONObject().put("skills", JSONArray())
            "GET /v1/extensions/nostr/status" ->
                JSONObject().put("ok", true).put("configured", false).put("message", "No Agent ID is set up on this runtime.")
            "GET /v1/extensions/nostr/contacts" -> JSONObject().put("contacts", JSONArray())
            "GET /v1/extensions/skill-sharing/imports" -> JSONObject().put("imports", JSONArray())
            else -> return MockResponse().setResponseCode(404).setBody("No route for ${request.method} $path")
        }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    private fun savedSetup(): Map<String, String> =
        File(home, ".openclaw/.env").takeIf { it.exists() }?.readLines().orEmpty()
            .filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }

    private fun gatewayPort(): Int = savedSetup()["GATEWAY_PORT"]?.toIntOrNull() ?: 18789

    private fun health(): JSONObject {
        val port = gatewayPort()
        val reachable = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) } }.isSuccess
        val modelKey = savedSetup().keys.firstOrNull { it.endsWith("_API_KEY") }
        return JSONObject()
            .put("status", "ok")
            .put("message", if (reachable) "Companion server and gateway are running." else "Companion server is running; the gateway is stopped.")
            .put("gateway", JSONObject().put("host", "127.0.0.1").put("port", port).put("reachable", reachable))
            .put("model", JSONObject().put("configured", modelKey != null).apply { modelKey?.let { put("provider", it) } })
            .put("runtime", JSONObject().put("backends", JSONObject().put("termux", JSONObject().put("ready", shell.process.isAlive))))
    }

    private fun startGateway(): JSONObject {
        if (gateway == null) gateway = ServerSocket(gatewayPort(), 50, InetAddress.getByName("127.0.0.1"))
        println("Gateway listening on 127.0.0.1:${gatewayPort()}")
        return JSONObject().put("message", "Runtime started.")
    }

    private fun stopGateway(): JSONObject {
        gateway?.close()
        gateway = null
        println("Gateway stopped")
        return JSONObject().put("message", "Runtime stopped.")
    }

    /** A running run in the session, completed on its own thread by the model's answer or failed with the error. */
    private fun submitIntent(intent: JSONObject): JSONObject {
        val startedAt = System.currentTimeMillis()
        val run = JSONObject().put("runId", "run_${UUID.randomUUID()}").put("sessionId", intent.getString("sessionId"))
            .put("userText", intent.getString("text")).put("state", "running").put("startedAt", startedAt).put("updatedAt", startedAt)
        runs[run.getString("runId")] = run
        Thread {
            val answer = runCatching { askModel(intent.getString("text")) }
            synchronized(this) {
                answer.onSuccess { run.put("state", "done").put("result", it) }
                    .onFailure { run.put("state", "failed").put("message", it.message) }
                run.put("updatedAt", System.currentTimeMillis()).put("runtimeMs", System.currentTimeMillis() - startedAt)
            }
        }.start()
        return JSONObject().put("message", "Run started.").put("runId", run.getString("runId")).put("sessionId", run.getString("sessionId"))
    }

    /**
     * A chat completion from the provider whose key setup saved, with the model the install sets by
     * default ("openai/gpt-5.5" asks https://api.openai.com for gpt-5.5).
     */
    private fun askModel(text: String): String {
        val setup = savedSetup()
        val provider = InstallAuthProvider.entries.firstOrNull { it.envVar in setup }
            ?: error("No model key is saved in ~/.openclaw/.env. Run Runtime Setup with a model key.")
        val (vendor, model) = provider.defaultModel.split('/')
        val messages = JSONArray().put(JSONObject().put("role", "user").put("content", text))
        val request = Request.Builder().url("https://api.$vendor.com/v1/chat/completions")
            .header("Authorization", "Bearer ${setup[provider.envVar]}")
            .post(JSONObject().put("model", model).put("messages", messages).toString().toRequestBody("application/json".toMediaType()))
            .build()
        OkHttpClient().newCall(request).execute().use { response ->
            val body = response.body!!.string()
            check(response.isSuccessful) { "The model answered HTTP ${response.code}: $body" }
            return JSONObject(body).getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        }
    }

    /** One bash session; each input is followed by a marker line that carries the working directory. */
    private class Shell {
        val process: Process = ProcessBuilder("bash").directory(home).redirectErrorStream(true).start()
        private val reader = process.inputStream.bufferedReader()
        private val output = StringBuilder()
        private var cwd = home.path

        fun session(message: String, input: String? = null): JSONObject {
            if (input != null) {
                val marker = "__dalravex_done_${UUID.randomUUID()}__"
                output.append("$ ").append(input.trimEnd('\n')).append('\n')
                process.outputStream.apply {
                    write((input.trimEnd('\n') + "\nprintf '\\n$marker %s\\n' \"\$PWD\"\n").toByteArray())
                    flush()
                }
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.startsWith(marker)) {
                        cwd = line.removePrefix("$marker ")
                        // The marker's own leading newline ends the command's last line or adds a blank one.
                        if (output.endsWith("\n\n")) output.setLength(output.length - 1)
                        break
                    }
                    output.append(line).append('\n')
                }
            }
            return JSONObject().put("success", true).put("message", message).put("output", output.toString())
                .put("cwd", cwd).put("running", process.isAlive).put("pid", process.pid())
        }
    }
}
