/*
 * Lists a folder under the allowed storage roots. browse first vets the path with SafePath, then
 * tries a java.io.File listing. If that returns null, it runs ls -la through Shell and parses each
 * output line. Both routes sort directories first, then by lower-cased name. The class keeps no
 * mutable state.
 */
package ae.mimeren.ivi.data.files

import ae.mimeren.ivi.data.shell.Shell
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileRepository {
    /**
     * Every one of these passes SafePath.normalize, so browse accepts each of them.
     */
    val roots: List<String> = listOf(
        "/sdcard",
        "/storage/emulated/0",
        "/storage",
        "/data/local/tmp",
    ).distinct()

    /**
     * Runs on the IO dispatcher. A disallowed path comes back as an error result carrying the
     * caller's raw path, not as an exception.
     */
    suspend fun browse(path: String): FileBrowseResult = withContext(Dispatchers.IO) {
        val safePath = SafePath.normalize(path)
            ?: return@withContext FileBrowseResult(path = path, entries = emptyList(), error = "Path not allowed")
        // Fall back to the shell when the folder cannot be listed directly
        browseJava(safePath) ?: browseShell(safePath)
    }

    fun parent(path: String): String? = SafePath.parent(path)

    private fun browseJava(path: String): FileBrowseResult? {
        val dir = File(path)
        if (!dir.isDirectory) return null
        // listFiles gives null when the folder cannot be read, which sends browse on to the shell
        // route.
        val children = dir.listFiles() ?: return null
        val entries = children
            .sortedWith(compareBy<File> { !it.isDirectory }.thenBy { it.name.lowercase(Locale.ROOT) })
            .map { file ->
                FileEntry(
                    name = file.name,
                    path = file.absolutePath,
                    type = when {
                        // isDirectory and isFile follow links, so a link to a folder counts as
                        // Directory. Only items that are neither, such as a dangling link, become
                        // Symlink.
                        file.isDirectory -> FileEntryType.Directory
                        file.isFile -> FileEntryType.File
                        else -> FileEntryType.Symlink
                    },
                    sizeBytes = if (file.isFile) file.length() else 0L,
                )
            }
        return FileBrowseResult(path = path, entries = entries)
    }

    private fun browseShell(path: String): FileBrowseResult {
        // Quoting makes the path reach ls as one argument even with spaces; the call waits at most
        // 12 seconds.
        val result = Shell.runBlocking("ls -la ${shellQuote(path)}", timeoutMs = 12_000L)
        if (!result.ok) {
            return FileBrowseResult(path = path, entries = emptyList(), error = result.text.ifBlank { "Cannot read folder" })
        }
        // Blank lines and the total line are dropped, and unparseable lines are skipped.
        val entries = result.stdout.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("total ") }
            .mapNotNull { line ->
                parseLsLine(line, path)
            }
            .sortedWith(compareBy<FileEntry> { it.type != FileEntryType.Directory }.thenBy { it.name.lowercase(Locale.ROOT) })
            .toList()
        return FileBrowseResult(path = path, entries = entries)
    }

    private fun parseLsLine(line: String, parent: String): FileEntry? {
        // The first field is the mode, the fifth the size, and the eighth onward the name.
        val parts = line.split(Regex("\\s+"))
        if (parts.size < 8) return null
        val mode = parts[0]
        // A symbolic link is listed as "name -> target"; only the name is kept.
        val name = parts.drop(7).joinToString(" ").let { if (mode.startsWith("l")) it.substringBefore(" -> ") else it }
        if (name == "." || name == "..") return null
        // Lines whose name would escape the allowed roots are dropped here.
        val fullPath = SafePath.join(parent, name) ?: return null
        val type = when {
            mode.startsWith("d") -> FileEntryType.Directory
            mode.startsWith("l") -> FileEntryType.Symlink
            else -> FileEntryType.File
        }
        val size = parts.getOrNull(4)?.toLongOrNull() ?: 0L
        return FileEntry(name = name, path = fullPath, type = type, sizeBytes = size)
    }

    /**
     * Each embedded quote becomes '\'' so a'b turns into 'a'\''b'.
     */
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"
}
