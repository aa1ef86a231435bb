/*
 * One listed item: its display name, full path, kind and byte size.
 */
package ae.mimeren.ivi.data.files

data class FileEntry(
    val name: String,
    val path: String,
    val type: FileEntryType,
    val sizeBytes: Long = 0L,
)
