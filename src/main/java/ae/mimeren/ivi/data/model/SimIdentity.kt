package ae.mimeren.ivi.data.model

/**
 * Identity snapshot of the SIM and modem.
 *
 * @property simState SIM state string; "LOADED" or "READY" count as present.
 * @property carrier carrier name, or null.
 * @property mcc mobile country code, or null.
 * @property mnc mobile network code, or null.
 * @property imei device IMEI, or null.
 * @property baseband baseband version string, or null.
 */
data class SimIdentity(
    val simState: String,
    val iccid: String?,
    val imsi: String?,
    val carrier: String?,
    val mcc: String?,
    val mnc: String?,
    val lineNumber: String?,
    val imei: String?,
    val baseband: String?,
) {
    /**
     * Any other state, such as "ABSENT" in UNKNOWN, counts as not present, for example "loaded"
     * counts but "PIN_REQUIRED" does not.
     */
    val present: Boolean
        get() = simState.equals("LOADED", ignoreCase = true) ||
            simState.equals("READY", ignoreCase = true)

    /** MCC and MNC joined as "mcc / mnc", or null when either is missing. */
    val mccMnc: String?
        get() = if (mcc != null && mnc != null) "$mcc / $mnc" else null

    companion object {
        /**
         * Fallback snapshot: simState "ABSENT" makes present false, and with mcc and mnc null,
         * mccMnc is null too.
         */
        val UNKNOWN = SimIdentity(
            simState = "ABSENT",
            iccid = null,
            imsi = null,
            carrier = null,
            mcc = null,
            mnc = null,
            lineNumber = null,
            imei = null,
            baseband = null,
        )
    }
}
