package ae.mimeren.ivi.data.model

/** State of an APN entry. */
enum class ApnState {
    Connected,
    Connecting,
    Disconnected,
    Disabled,
    /**
     * parse returns this for any other input, so callers must handle it alongside the four named
     * states.
     */
    Unknown;

    companion object {
        /** Case-insensitive parse; null or unrecognised input gives [Unknown]. */
        fun parse(raw: String?): ApnState = when (raw?.lowercase()) {
            "connected" -> Connected
            "connecting" -> Connecting
            "disconnected" -> Disconnected
            "disabled" -> Disabled
            else -> Unknown
        }
    }
}
