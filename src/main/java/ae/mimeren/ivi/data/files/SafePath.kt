/*
 * Confines paths to /storage, /sdcard and /data/local/tmp and puts them in one canonical form.
 * join and parent both end in normalize, so every path they return is vetted again.
 */
package ae.mimeren.ivi.data.files

object SafePath {
    fun normalize(raw: String): String? {
        if (raw.isBlank()) return null
        // For example, " /sdcard//Music/ " becomes /sdcard/Music/ here, then /sdcard/Music after
        // the trailing slash is trimmed.
        val normalized = raw.trim().replace('\\', '/').replace(Regex("/+"), "/")
        // Only paths below the allowed storage roots may be browsed
        if (normalized != "/storage" &&
            !normalized.startsWith("/storage/") &&
            normalized != "/sdcard" &&
            !normalized.startsWith("/sdcard/") &&
            normalized != "/data/local/tmp" &&
            !normalized.startsWith("/data/local/tmp/")
        ) {
            return null
        }
        // Parent-directory segments are refused outright rather than resolved.
        if (normalized.contains("/../") || normalized.endsWith("/..") || normalized.contains("/./")) return null
        return normalized.trimEnd('/').ifEmpty { "/" }
    }

    fun join(parent: String, child: String): String? {
        // The child must be a single name segment.
        if (child.contains('/') || child == "." || child == "..") return null
        val normalizedParent = normalize(parent) ?: return null
        return normalize("$normalizedParent/$child")
    }

    fun parent(path: String): String? {
        val normalized = normalize(path) ?: return null
        // The three roots have no parent; /storage/emulated/0 climbs to /storage/emulated.
        if (normalized == "/sdcard" || normalized == "/data/local/tmp" || normalized == "/storage") return null
        val idx = normalized.lastIndexOf('/')
        if (idx <= 0) return null
        return normalize(normalized.substring(0, idx))
    }
}
