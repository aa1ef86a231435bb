package ae.mimeren.ivi.data.model

/**
 * One APN entry with its state and IP binding.
 *
 * @property state current state of the entry.
 * @property realState second reported state, which may differ from [state].
 * @property ip bound IP address, or null.
 * @property gateway default gateway, or null.
 * @property ifname interface name, or null.
 * @property host host string, or null.
 */
data class ApnEntry(
    val slot: Int,
    val role: String,
    val roleNative: String,
    val state: ApnState,
    val realState: ApnState,
    val ip: String?,
    val gateway: String?,
    val ifname: String?,
    val host: String?,
    val disabled: Boolean,
)
