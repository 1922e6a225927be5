package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.openTab
import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The composer's microphone asks the phone's speech recognizer and puts what was said in the draft. */
@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** Taps the microphone and answers the recognizer's request with these transcripts. */
    private fun speak(vararg transcripts: String) {
        AndroidKeyStoreStandIn.install()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Tasks")
        rule.onNodeWithContentDescription("Voice input").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
            val result = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(*transcripts))
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result)
        }
        rule.waitForIdle()
    }

    @Test
    fun spokenRequestLandsInTheComposer() {
        speak("REMIND ME TO CALL MOM AT 6")
        rule.onNode(hasSetTextAction() and hasText("Remind me to call mom at 6")).assertExists()
    }

    @Test
    fun nothingRecognizedLeavesTheDraftAndSaysSo() {
        speak(" ")
        assertEquals("No speech was recognized.", ShadowToast.getTextOfLatestToast())
        rule.onNode(hasSetTextAction() and hasText("Describe a task")).assertExists()
    }
}
