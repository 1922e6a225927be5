package ai.dalravex.companion.ui

import ai.dalravex.companion.MainActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A task typed in Tasks goes to the shell runtime's companion server (a MockWebServer on the
 * default companion port) and its answer shows in the chat.
 */
@RunWith(RobolectricTestRunner::class)
class TaskConsoleShellRuntimeTest {
    private val submitted = mutableListOf<JSONObject>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path == "/v1/intent" -> {
                    val body = JSONObject(request.body.readUtf8()).also { submitted += it }
                    MockResponse().setBody(JSONObject().put("runId", "run-1").put("sessionId", body.getString("sessionId")).toString())
                }
                request.path == "/v1/runs/run-1" -> MockResponse().setBody(
                    JSONObject().put("runId", "run-1").put("state", "completed").put("result", "Three notes, one todo.")
                        .put("startedAt", System.currentTimeMillis() + 60_000).toString(),
                )
                else -> MockResponse().setBody("""{"runs":[]}""")
            }
        }
        start(InetAddress.getByName("127.0.0.1"), 8765)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = server.shutdown()

    @Test
    fun taskReachesTheShellRuntimeAndItsAnswerShows() {
        rule.onNodeWithText("Tasks").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("summarize my notes")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Three notes, one todo.")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("summarize my notes", submitted.single().getString("text"))
    }
}
