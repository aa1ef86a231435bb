package ae.mimeren.ivi.data.shell

import android.util.Log
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Log tag for Shell's warnings; being internal, it is visible only within this module.
 */
internal const val TAG = "DolphinShell"

/**
 * Runs commands through `sh -c` via [ProcessBuilder] with a timeout and captures
 * stdout/stderr separately.
 */
object Shell {

    private const val DEFAULT_TIMEOUT_MS: Long = 6_000

    /**
     * This variant moves the blocking work to Dispatchers.IO; runBlocking uses the caller's
     * thread.
     */
    suspend fun run(command: String, timeoutMs: Long = DEFAULT_TIMEOUT_MS): ShellResult =
        withContext(Dispatchers.IO) { runBlockingInternal(command, timeoutMs) }

    fun runBlocking(command: String, timeoutMs: Long = DEFAULT_TIMEOUT_MS): ShellResult =
        runBlockingInternal(command, timeoutMs)

    private fun runBlockingInternal(command: String, timeoutMs: Long): ShellResult {
        var process: Process? = null
        return try {
            process = ProcessBuilder("sh", "-c", command)
                .redirectErrorStream(false)
                .start()

            // Both streams are read on their own threads while waitFor counts the timeout, so a
            // full stderr pipe cannot stall the command and a hung command cannot stall the caller.
            val out = readAllTextAsync(process.inputStream)
            val err = readAllTextAsync(process.errorStream)

            val finished = process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
            if (!finished) {
                process.destroyForcibly()
                Log.w(TAG, "timeout: $command")
                // On timeout, stdout is kept untrimmed (what was read by a second after the kill)
                // and stderr is replaced by the timeout message.
                val partial = runCatching { out.get(1, TimeUnit.SECONDS) }.getOrDefault("")
                ShellResult(exitCode = -1, stdout = partial, stderr = "timeout after ${timeoutMs}ms")
            } else {
                ShellResult(
                    exitCode = process.exitValue(),
                    stdout = out.get().trim(),
                    stderr = err.get().trim(),
                )
            }
        } catch (t: Throwable) {
            // Any throwable, including a start failure, becomes exit code -1 with empty stdout
            // instead of propagating.
            Log.w(TAG, "failed: $command", t)
            ShellResult(exitCode = -1, stdout = "", stderr = t.message ?: t.javaClass.simpleName)
        } finally {
            // Runs on every path so the process is released even after a failure.
            process?.destroy()
        }
    }

    private fun readAllText(input: InputStream): String =
        BufferedReader(InputStreamReader(input)).use { it.readText() }

    private fun readAllTextAsync(input: InputStream): Future<String> =
        FutureTask { readAllText(input) }.also { thread(isDaemon = true, block = it::run) }
}
