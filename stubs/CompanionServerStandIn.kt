// Stand-in for the shell runtime's companion server, the HTTP server that `dalravex server` runs in
// Termux on the companion port and HttpRuntimeClient calls at http://127.0.0.1:<port>. The start
// script starts it through TermuxStandIn's checkout, in its own process, with its output going to
// $DALRAVEX_HOME/logs/companion-server.log. It answers GET /v1/health (itself; the OpenClaw
// gateway, reachable while its port is open; the model key and gateway port that setup saved in
// ~/.openclaw/.env; the Termux shell), POST /v1/runtime/start|restart|stop (the gateway is not
// rebuilt: start opens a listener on the gateway port, stop closes it), GET /v1/runtime/log (its
// own log file) and the terminal under /v1/extensions/android/terminal/session (input runs in one
// bash session kept between calls, reset starts a new one). Anything else gets 404 "No route for
// <method> <path>", as the start script expects of a server without the route.
package ai.dalravex.companion.stubs

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object CompanionServerStandIn : Dispatcher() {
    private val home = File(System.getenv("HOME") ?: ".")
    private val logFile = File(System.getenv("DALRAVEX_HOME") ?: "$home/DalraVex", "logs/companion-server.log")
    private var gateway: ServerSocket? = null
    private var shell = Shell()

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
        val body = when ("${request.method} $path") {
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
