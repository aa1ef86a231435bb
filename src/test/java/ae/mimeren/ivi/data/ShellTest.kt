/*
 * Checks Shell.runBlocking's timeout and its handling of long stderr output, using real shell
 * commands. Each call runs on a pool thread and the test waits at most five seconds, so a hang
 * fails the test instead of blocking the run.
 */
package ae.mimeren.ivi.data

import ae.mimeren.ivi.data.shell.Shell
import ae.mimeren.ivi.data.shell.ShellResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ShellTest {
    /** Runs [command] on another thread; the test fails if the call does not return within 5 s. */
    private fun run(command: String, timeoutMs: Long): ShellResult =
        CompletableFuture.supplyAsync { Shell.runBlocking(command, timeoutMs) }.get(5, TimeUnit.SECONDS)

    @Test
    fun commandStillRunningAtItsTimeoutIsStopped() {
        // sleep 10 outlasts the 500 ms limit; the result is exit code -1 with a timeout message in
        // stderr.
        val result = run("sleep 10", timeoutMs = 500)
        assertEquals(-1 to "timeout after 500ms", result.exitCode to result.stderr)
    }

    @Test
    fun stderrLongerThanThePipeDoesNotStallTheCommand() {
        // Writes 200000 x characters to stderr, more than a pipe buffer holds, then prints done;
        // unless stderr is read while the command runs, the writer blocks.
        val result = run("head -c 200000 /dev/zero | tr '\\0' x >&2; echo done", timeoutMs = 4_000)
        assertEquals(0 to "done", result.exitCode to result.stdout)
        assertEquals(200_000, result.stderr.length)
    }
}
