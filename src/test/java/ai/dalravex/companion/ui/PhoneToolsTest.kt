package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.PhoneStandIn
import ai.dalravex.companion.StandIns
import ai.dalravex.companion.openTab
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory

/**
 * The agent's phone tools on the built-in runtime: the LLM stand-in calls the tool a task names,
 * the tool acts through the Accessibility service on another app's window (the phone stand-in),
 * and the observation shows in the chat through the stand-in's answer.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneToolsTest {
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

    private fun runTask(text: String) {
        ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Tasks")
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
        waitForText("Stand-in model answer to:")
    }

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun clickReachesTheLabelledButtonInTheOtherApp() {
        runTask("Use `accessibility_click` {\"text\":\"Save\"}")
        assertEquals(listOf("Save"), phone.clicks)
        waitForText("Clicked n4 \"Save\" (button)")
    }

    @Test
    fun typeTextFillsTheFieldByItsSnapshotRef() {
        runTask("Use `accessibility_type_text` {\"ref\":\"i1\",\"text\":\"Groceries\"}")
        assertEquals(listOf("Groceries"), phone.textsSet)
        waitForText("Field now reads: \"Groceries\"")
    }

    @Test
    fun snapshotListsTheWindowsTexts() {
        runTask("Use `accessibility_snapshot` {\"role\":\"text\"}")
        waitForText("Package: com.example.notes")
        waitForText("\"Shopping list\"")
        waitForText("\"Milk, eggs, bread\"")
    }

    @Test
    fun queryThatMatchesNothingClicksNothing() {
        runTask("Use `accessibility_click` {\"text\":\"Archive\"}")
        waitForText("No visible node matched \"Archive\" in com.example.notes")
        assertEquals(emptyList<String>(), phone.clicks)
    }

    @Test
    fun dialOpensTheDialerWithTheNumber() {
        runTask("Use `android_dial` (555) 123-4567")
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        val started = generateSequence { app.nextStartedActivity }.toList()
        assertEquals(Uri.parse("tel:5551234567"), started.single { it.action == Intent.ACTION_DIAL }.data)
    }

    @Test
    fun ocrImageReadsAPictureWithoutText() {
        // A short path, since the task's title (where the LLM stand-in reads the tool input) is cut.
        val picture = File(createTempDirectory("ocr").toFile(), "blank.png")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture)
        runTask("Use `ocr_image` ${picture.absolutePath}")
        waitForText("ML Kit OCR found no readable text in blank.png.")
    }
}
