package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.StandIns
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * An image shared into the app under native graphics, as the launcher draws: the file is read and
 * its JPEG reaches the model. Native graphics takes a Robolectric sandbox of its own, whose
 * stand-ins can't share :443 with the other tests', so pom.xml runs this class in its own JVM.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SharedImageTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun aSharedImageReachesTheModelAsAJpegPart() {
        AndroidKeyStoreStandIn.install()
        StandIns.startHttps()
        StandIns.useModelKey()
        val picture = File(createTempDirectory("share").toFile(), "receipt.png")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", picture)
        ActivityScenario.launch<MainActivity>(
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
                .setAction(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)),
        )
        val question = hasText("Ask ClawPet about this shared item.") and hasSetTextAction()
        rule.waitUntil(15_000) { rule.onAllNodes(question).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(question).performScrollTo().performTextInput("What is the total?")
        rule.onNodeWithText("Create Task").performScrollTo().performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("Stand-in model answer to:", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val request = StandIns.llm.requests.last { it.path == "/v1/chat/completions" }.body
        assertTrue(request.contains("\"image_url\"") && request.replace("\\/", "/").contains("data:image/jpeg;base64,"))
    }
}
