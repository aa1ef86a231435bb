/*
 * Checks the file browser's path rules and folder listing through the container's files service
 * and the SafePath helpers. Paths are normalised onto an allowed root or rejected as null. A
 * refused path gives an empty result with an error message instead of a listing. The listing test
 * builds a real folder under /data/local/tmp with a random name and removes only what it created.
 */
package ae.mimeren.ivi.data

import ae.mimeren.ivi.DolphinApp
import ae.mimeren.ivi.app
import ae.mimeren.ivi.data.files.FileBrowseResult
import ae.mimeren.ivi.data.files.SafePath
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FilesTest {
    /**
     * A getter, so each use fetches the files service from the current app container.
     */
    private val files get() = DolphinApp.container(app).files

    @Test
    fun refusedPathIsNotBrowsed() {
        // A refusal comes back in the result, with the requested path kept, rather than being
        // thrown.
        assertEquals(FileBrowseResult("/data/data", emptyList(), "Path not allowed"), runBlocking { files.browse("/data/data") })
    }

    @Test
    fun folderListsDirectoriesFirstThenFilesByName() {
        val dir = File("/data/local/tmp/dolphin-test-${UUID.randomUUID()}")
        // Records the new folder and each ancestor that does not exist yet, nearest first, so the
        // cleanup removes exactly those.
        val created = generateSequence(dir) { it.parentFile }.takeWhile { !it.exists() }.toList()
        try {
            File(dir, "zeta").mkdirs()
            File(dir, "Sub").mkdir()
            File(dir, "b.txt").writeText("bbb")
            File(dir, "A.txt").writeText("a")

            // The trailing slash is normalised away, as the path assertion below shows.
            val result = runBlocking { files.browse("${dir.path}/") }

            assertEquals(dir.path, result.path)
            // Directories come first with size 0, then files with their byte counts, each group
            // ordered by name.
            assertEquals(
                listOf("Sub Directory 0", "zeta Directory 0", "A.txt File 1", "b.txt File 3"),
                result.entries.map { "${it.name} ${it.type} ${it.sizeBytes}" },
            )
            assertEquals("${dir.path}/Sub", result.entries[0].path)
            // The parent of the test folder is /data/local/tmp, itself a root.
            assertEquals("/data/local/tmp", files.parent(dir.path))
        } finally {
            // Only what this test created: its folder, then any parents that are left empty.
            dir.deleteRecursively()
            // drop(1) skips dir, already deleted; delete() removes only an empty folder, so a
            // parent that holds anything else stays.
            created.drop(1).forEach { it.delete() }
        }
    }

    @Test
    fun normalizeKeepsPathsInsideTheRootsOnly() {
        // Each case must give null: blank input, paths outside the roots, a name that only starts
        // like a root, a relative path, and any .. or . segment; the input doubles as the failure
        // message.
        listOf("", "  ", "/data/data", "/sdcardx", "sdcard", "/sdcard/../data", "/storage/..", "/data/local/tmp/./x")
            .forEach { assertNull(it, SafePath.normalize(it)) }
        // Surrounding spaces are trimmed, and doubled and trailing slashes collapse.
        assertEquals("/sdcard/Music", SafePath.normalize(" /sdcard//Music/ "))
    }

    @Test
    fun rootsHaveNoParent() {
        // A root has no parent, with or without a trailing slash.
        assertEquals(listOf(null, null, null), listOf("/sdcard", "/storage/", "/data/local/tmp").map(SafePath::parent))
    }

    @Test
    fun joinTakesASingleName() {
        // join accepts one plain name only; a separator, .. or . gives null.
        assertEquals(listOf("/sdcard/a", null, null, null), listOf("a", "a/b", "..", ".").map { SafePath.join("/sdcard/", it) })
    }
}
