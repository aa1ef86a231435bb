/*
 * Outcome of one folder listing, with an error message when it failed.
 */
package ae.mimeren.ivi.data.files

data class FileBrowseResult(
    val path: String,
    val entries: List<FileEntry>,
    val error: String? = null,
)
