package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.PhoneStandIn
import ai.dalravex.companion.StandIns
import ai.dalravex.companion.openTab
import ai.dalravex.companion.runtime.SkillImportRecord
import ai.dalravex.companion.runtime.local.LocalSkillRegistry
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A skill's Quick Route replays its structured fast path through the plan runner on the other
 * app's window (the phone stand-in), without the model; a step whose target is not on screen gets
 * one bounded repair from the model (the LLM stand-in), and without one the replay stops and the
 * run says why.
 */
@RunWith(RobolectricTestRunner::class)
class FastPathReplayTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var phone: PhoneStandIn

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        StandIns.startHttps()
        StandIns.useModelKey()
        phone = PhoneStandIn.start()
    }

    @After
    fun tearDown() = phone.stop()

    private fun installSkill(name: String, button: String) {
        val plan = JSONObject()
            .put("schemaVersion", "dalravex.local_fast_path.v1")
            .put("id", "tap_${button.lowercase()}")
            .put("steps", org.json.JSONArray()
                .put(JSONObject().put("action", "assert_app_state").put("package", PhoneStandIn.PACKAGE).put("visibleText", "Shopping list"))
                .put(JSONObject().put("action", "tap_text").put("text", button))
                .put(JSONObject().put("action", "assert_app_state").put("package", PhoneStandIn.PACKAGE).put("visibleText", "Milk, eggs, bread")))
        val markdown = "---\nname: $name\ndescription: Tap $button on the open note.\nscope: app\nappPackage: ${PhoneStandIn.PACKAGE}\n---\n\n" +
            "# $name\n\nTap $button on the open note.\n\n## Local Fast Path Plan\n\n```json\n$plan\n```\n"
        val pkg = JSONObject().put("content", JSONObject().put("skillMarkdown", markdown))
        LocalSkillRegistry(ApplicationProvider.getApplicationContext()).importSkill(SkillImportRecord("import-$name", "pending", packageJson = pkg.toString()))
    }

    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun runQuickRoute(name: String, goal: String = "now") {
        ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Skills")
        rule.waitUntil(15_000) {
            runCatching {
                rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasScrollToNodeAction())
                    .performScrollToNode(hasText(name))
            }.isSuccess
        }
        rule.onNodeWithText(name).performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Use Quick Route")
        rule.onNodeWithText("Use Quick Route").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNode(hasSetTextAction()).performTextInput(goal)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun quickRouteReplaysTheRecordedTapOnTheWindow() {
        installSkill("Save Note", "Save")
        runQuickRoute("Save Note")
        waitForText("Replaying 3 structured actions")
        assertEquals(listOf("Save"), phone.clicks)
    }

    @Test
    fun stepWhoseTargetIsMissingIsRepairedByTheModelAndThePlanCompletes() {
        installSkill("Archive Note", "Archive")
        runQuickRoute("Archive Note", "archive it, or tap `Save` when Archive is gone")
        waitForText("Replaying 3 structured actions")
        assertEquals(listOf("Save"), phone.clicks)
    }

    @Test
    fun noRepairFromTheModelStopsTheFastPathWithItsReason() {
        installSkill("Archive Note", "Archive")
        runQuickRoute("Archive Note")
        waitForText("Fast path replay stopped before completion.")
        waitForText("NO_REPAIR: the goal names no label in backticks")
        assertEquals(emptyList<String>(), phone.clicks)
    }
}
