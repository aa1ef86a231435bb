package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.files.FileEntry

/** UI state for the Files mode: one directory at a time. */
data class FilesUiState(
    val currentPath: String = "/sdcard",
    val parentPath: String? = null,
    val entries: List<FileEntry> = emptyList(),
    val roots: List<String> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
