/*
 * Carries one command's exit code and output; text falls back to stderr when stdout is blank.
 */
package ae.mimeren.ivi.data.shell

data class ShellResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
) {
    val ok: Boolean get() = exitCode == 0
    val text: String get() = stdout.ifBlank { stderr }
}
