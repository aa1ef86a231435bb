/*
 * Parses `[key]: [value]` lines into a map and answers typed lookups over it, skipping lines that
 * don't match and treating blank values as absent.
 */
package ae.mimeren.ivi.data.shell

/**
 * Stores every parsed `key -> value` pair from a `getprop` snapshot.
 */
class PropTable internal constructor(private val values: Map<String, String>) {

    operator fun get(key: String): String? = values[key]?.takeIf { it.isNotBlank() }

    fun get(key: String, fallback: String): String = get(key) ?: fallback

    fun int(key: String): Int? = get(key)?.toIntOrNull()

    /**
     * Only "1" or "true" (any case) count as true.
     */
    fun bool(key: String): Boolean = get(key) == "1" || get(key).equals("true", ignoreCase = true)

    fun keysWithPrefix(prefix: String): List<String> =
        values.keys.filter { it.startsWith(prefix) }

    val size: Int get() = values.size

    companion object {
        val EMPTY = PropTable(emptyMap())

        /**
         * The lazy key stops at the first "]: [", so `[a]: [x]: [y]` gives key "a" and value "x]:
         * [y".
         */
        private val LINE = Regex("""^\[(.+?)]: \[(.*)]$""")

        fun parse(raw: String): PropTable {
            val map = HashMap<String, String>(1024)
            raw.lineSequence().forEach { line ->
                val match = LINE.matchEntire(line.trim()) ?: return@forEach
                // A repeated key keeps its last value.
                map[match.groupValues[1]] = match.groupValues[2]
            }
            return PropTable(map)
        }
    }
}
