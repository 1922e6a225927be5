package ai.dalravex.companion.runtime.ssh

import java.io.PipedInputStream
import java.io.PipedOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test

/** Setup output from the shell reaches the log whole, whatever the chunks it arrives in. */
class StreamingOutputTest {
    @Test
    fun characterSplitAcrossWritesOrReadsStaysWhole() {
        val bytes = "Grüße ✓".toByteArray(Charsets.UTF_8)
        val stderr = StringBuilder()
        val forwarded = StringBuilder()
        val output = StreamingOutput(stderr) { forwarded.append(it) }
        bytes.forEach { output.write(it.toInt()) }
        assertEquals("Grüße ✓", stderr.toString())
        assertEquals("Grüße ✓", forwarded.toString())

        val stdout = PipedInputStream()
        val remote = PipedOutputStream(stdout)
        val decoder = Utf8ChunkDecoder()
        val text = StringBuilder()
        bytes.forEach { remote.write(it.toInt()); text.append(stdout.readAvailableText(decoder)) }
        assertEquals("Grüße ✓", text.toString())
    }
}
