/*
 * Lists one directory at a time into a StateFlow of FilesUiState and hands chosen files to other
 * apps. Every navigation call funnels into browse, which cancels any running load first, so only
 * the latest request writes the listing. Other entries leave as ACTION_VIEW intents with a
 * FileProvider content URI, with .apk names going to the package installer; failures show as short
 * toasts.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.files.FileEntry
import ae.mimeren.ivi.data.files.FileEntryType
import ae.mimeren.ivi.data.files.FileRepository

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FilesViewModel(
    private val context: Context,
    private val repository: FileRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(FilesUiState(roots = repository.roots))
    val state: StateFlow<FilesUiState> = _state.asStateFlow()
    private var browseJob: Job? = null

    init {
        // Opens the first root at once, or "/sdcard" when the repository lists no roots.
        browse(repository.roots.firstOrNull() ?: "/sdcard")
    }

    fun refresh() = browse(_state.value.currentPath)

    fun openRoot(path: String) = browse(path)

    fun goUp() {
        // With a null parentPath this does nothing.
        val parent = _state.value.parentPath ?: return
        browse(parent)
    }

    fun openEntry(entry: FileEntry) {
        when (entry.type) {
            FileEntryType.Directory -> browse(entry.path)
            else -> when {
                // Matching is by name suffix in any case, so "Setup.APK" goes to the installer,
                // while a directory named "x.apk" is still browsed.
                entry.name.endsWith(".apk", ignoreCase = true) -> installApk(entry.path)
                else -> openFile(entry.path)
            }
        }
    }

    private fun browse(path: String) {
        // A newer request cancels the earlier one, so only the folder asked for last sets the state.
        browseJob?.cancel()
        browseJob = viewModelScope.launch {
            // Clearing the old error keeps a stale message from showing during the new load.
            _state.update { it.copy(loading = true, error = null) }
            val result = repository.browse(path)
            _state.update {
                it.copy(
                    loading = false,
                    currentPath = result.path,
                    parentPath = repository.parent(result.path),
                    entries = result.entries,
                    error = result.error,
                )
            }
        }
    }

    /**
     * Install an APK by handing it to the system package installer
     * via a content:// URI.
     */
    private fun installApk(path: String) {
        val file = File(path)
        // Missing paths and directories both fail isFile, so either case toasts and sends no
        // intent.
        if (!file.isFile) {
            toast("APK not found")
            return
        }
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is set because this context need not be an Activity; the read grant lets
            // the receiving app open the content URI.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        // If the launch fails, for example because no activity handles the intent, the toast shows
        // the exception message or the fallback text.
        runCatching { context.startActivity(intent) }
            .onFailure { toast(it.message ?: "Cannot install APK") }
    }

    private fun openFile(path: String) {
        val file = File(path)
        if (!file.isFile) {
            toast("File not found")
            return
        }
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "*/*")
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        runCatching { context.startActivity(intent) }
            .onFailure { toast(it.message ?: "No app can open this file") }
    }

    private fun toast(message: String) =
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
