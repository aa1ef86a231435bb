/*
 * Runs `getprop` and `settings get` through Shell, in suspending and blocking forms, and turns the
 * output into a PropTable or one nullable string, with blank output giving PropTable.EMPTY or
 * null.
 */
package ae.mimeren.ivi.data.shell

/**
 * A convenience wrapper for one-shot property and settings reads.
 */
object PropReader {

    suspend fun readAll(): PropTable {
        // getprop gets 8 seconds rather than Shell's 6-second default.
        val result = Shell.run("getprop", timeoutMs = 8_000L)
        return if (result.stdout.isBlank()) PropTable.EMPTY else PropTable.parse(result.stdout)
    }

    fun readAllBlocking(): PropTable {
        val result = Shell.runBlocking("getprop", timeoutMs = 8_000L)
        return if (result.stdout.isBlank()) PropTable.EMPTY else PropTable.parse(result.stdout)
    }

    suspend fun setting(namespace: String, key: String): String? {
        val value = Shell.run("settings get $namespace $key").stdout.trim()
        // Blank output and the literal text "null" both become null.
        return value.ifBlank { null }?.takeIf { it != "null" }
    }

    fun settingBlocking(namespace: String, key: String): String? {
        val value = Shell.runBlocking("settings get $namespace $key").stdout.trim()
        return value.ifBlank { null }?.takeIf { it != "null" }
    }
}
