package ai.dalravex.companion.runtime.local

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The built-in runtime's workspace files and memory, as its agent tools read and change them. */
@RunWith(RobolectricTestRunner::class)
class LocalStoresTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun artifactContextSetsThePreviewApartAndAPunctuationQueryDeletesNothing() {
        val store = LocalArtifactStore(context)
        val notes = store.writeArtifact("Trip notes", "Day one\nDay two")
        assertTrue(store.latestArtifactContext("Trip notes").startsWith("# DalraVex Artifact\n\nTitle: Trip notes\n"))
        assertTrue(store.latestArtifactContext("Trip notes").endsWith("MIME type: ${notes.mimeType}\n\nDay one\nDay two"))
        assertTrue(store.deleteArtifact("?!").startsWith("No DalraVex workspace file matched"))
        assertTrue(notes.file.exists())
    }

    @Test
    fun memorySearchSharingNoWordFindsNothing() {
        val store = LocalMemoryStore(context)
        store.writeVisible("Parking is on level 3", "memory_write_user_visible")
        assertTrue(store.search("parking").contains("Parking is on level 3"))
        assertEquals("No matching local memory.", store.search("dentist"))
    }
}
