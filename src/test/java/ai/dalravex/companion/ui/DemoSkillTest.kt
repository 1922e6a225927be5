package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.PhoneStandIn
import ai.dalravex.companion.StandIns
import ai.dalravex.companion.openTab
import ai.dalravex.companion.scrollListTo
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Demo to Skill: while recording, the phone stand-in's window gets a tap on Save through the
 * service's demo timeline; Stop asks the model (the LLM stand-in) for the draft and its fast path,
 * checks the plan against the recording and installs the draft. A plan step the demo never did is
 * refused by the validator, so that draft comes without a fast path.
 */
@RunWith(RobolectricTestRunner::class)
class DemoSkillTest {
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

    /** Lets time pass while the main looper keeps running (the service's screenshots call back on it). */
    private fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        rule.waitUntil(ms + 5_000) { System.currentTimeMillis() >= end }
    }

    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /** Records a demo of tapping Save in the notes app and opens the draft it gives. */
    private fun recordDemo(goal: String) {
        ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Skills")
        rule.scrollListTo("Record Demo", 20_000)
        rule.onNode(hasText("Goal") and hasSetTextAction()).performTextInput(goal)
        click("Record Demo")
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Recording started", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        phone.service.onAccessibilityEvent(
            AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED).apply {
                packageName = PhoneStandIn.PACKAGE
                className = "android.widget.Button"
                text.add("Save")
            },
        )
        pause(1_500)
        click("Stop")
        // The saved draft opens in place of the library.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText("Use in Chat")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun recordedDemoBecomesADraftWithAFastPath() {
        recordDemo("Save the note")
        // The saved draft opens; its checked fast path offers the Quick Route.
        waitForText("Use Quick Route")
        click("Back")
        rule.scrollListTo("Fast path generated and locally validated.", 20_000)
        rule.scrollListTo("Save the note", 20_000)
    }

    @Test
    fun planStepTheDemoNeverDidIsRefusedByTheValidator() {
        val before = StandIns.llm.requests.size
        recordDemo("Save the note then `Delete` it")
        assertTrue(rule.onAllNodes(hasText("Use Quick Route")).fetchSemanticsNodes().isEmpty())
        val repair = StandIns.llm.requests.drop(before).single { "Deterministic validation issues" in it.body }
        assertTrue(repair.body, Regex("Step 3: [^\\n]*Delete").containsMatchIn(repair.body))
        click("Back")
        rule.scrollListTo("Fast path was not saved", 20_000)
    }
}
