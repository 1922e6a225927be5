package ai.dalravex.companion.runtime.http

import ai.dalravex.companion.model.RuntimeConnectionStatus
import ai.dalravex.companion.runtime.IntentAttachment
import ai.dalravex.companion.runtime.RuntimeHealthCheckState
import ai.dalravex.companion.runtime.RuntimeRunState
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpRuntimeClientTest {
    private val server = MockWebServer().apply { start() }
    private val client = HttpRuntimeClient(server.url("/").toString())

    @After
    fun stop() = server.shutdown()

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun healthCheckReadsTheServersChecks() = runBlocking {
        reply(200, """{"message":"ready","version":"1.4","checks":[{"id":"agent_core","label":"Agent","state":"online"}]}""")
        val health = client.checkHealth()
        assertEquals("/v1/health", server.takeRequest().path)
        assertEquals(RuntimeConnectionStatus.Connected, health.status)
        assertEquals("ready", health.message)
        assertEquals("1.4", health.version)
        assertEquals(RuntimeHealthCheckState.Online, health.checks.single { it.id == "agent_core" }.state)
    }

    @Test
    fun submittedIntentIsFollowedToItsResult() = runBlocking {
        reply(200, """{"runId":"run-7","sessionId":"s-1","message":"Queued."}""")
        val submitted = client.submitIntent("summarize my notes", "s-1", emptyList())
        val sent = server.takeRequest()
        assertEquals("/v1/intent", sent.path)
        val body = JSONObject(sent.body.readUtf8())
        assertEquals("summarize my notes", body.getString("text"))
        assertEquals("s-1", body.getString("sessionId"))
        assertTrue(submitted.success)
        assertEquals("run-7", submitted.runId)

        reply(200, """{"runId":"run-7","state":"completed","result":"Three notes, one todo."}""")
        val run = client.getRunStatus("run-7")
        assertEquals("/v1/runs/run-7", server.takeRequest().path)
        assertEquals(RuntimeRunState.Done, run.state)
        assertEquals("Three notes, one todo.", run.result)
    }

    @Test
    fun attachmentWithAnAccentedNameIsUploadedBeforeTheIntent() = runBlocking {
        val file = java.io.File.createTempFile("photo", ".jpg").apply { writeText("jpeg") }
        reply(200, """{"success":true,"serverId":"att-1"}""")
        reply(200, """{"runId":"run-8","sessionId":"s-1"}""")
        val attachment = IntentAttachment(id = "a1", mimeType = "image/jpeg", displayName = "Grüße.jpg", localPath = file.path)
        val submitted = client.submitIntent("describe this", "s-1", listOf(attachment))
        val upload = server.takeRequest()
        assertEquals("/v1/attachments", upload.path)
        assertEquals("Grüße.jpg", upload.getHeader("X-DalraVex-Filename"))
        assertEquals("run-8", submitted.runId)
    }

    @Test
    fun serverWithoutTheV1RoutesIsReportedAsTooOld() = runBlocking {
        reply(404, "Not Found: /v1/health")
        val health = client.checkHealth()
        assertEquals(RuntimeConnectionStatus.Disconnected, health.status)
        assertTrue(health.message, health.message.contains("does not support the v1 runtime protocol"))
        assertEquals(RuntimeHealthCheckState.Offline, health.checks.single().state)
    }

    @Test
    fun failedRunStatusCarriesTheHttpCode() = runBlocking {
        reply(500, """{"message":"worker crashed"}""")
        val run = client.getRunStatus("run-9")
        assertFalse(run.success)
        assertEquals("run-9", run.runId)
        assertEquals("Run status failed with HTTP 500: worker crashed", run.message)
    }
}
