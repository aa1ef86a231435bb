package ae.mimeren.ivi.data.model

/**
 * Snapshot of the modem registration state.
 *
 * @property operatorNumeric MCC+MNC string, or null.
 * @property operatorName operator display name, or null.
 * @property signalDbm signal strength in dBm, or null.
 */
data class RadioStatus(
    val registered: Boolean,
    val operatorNumeric: String?,
    val operatorName: String?,
    val roaming: Boolean,
    val dataRoamingEnabled: Boolean,
    val mobileDataEnabled: Boolean,
    val networkType: String,
    val signalLevel: Int,
    val signalDbm: Int?,
    val cause: String?,
    val visibleMccMnc: List<String>,
) {
    companion object {
        /**
         * Placeholder before any modem reading: signalLevel -1 marks no level, networkType "--"
         * stands in for a type, every flag is false and no MCC+MNC is visible.
         */
        val UNKNOWN = RadioStatus(
            registered = false,
            operatorNumeric = null,
            operatorName = null,
            roaming = false,
            dataRoamingEnabled = false,
            mobileDataEnabled = false,
            networkType = "--",
            signalLevel = -1,
            signalDbm = null,
            cause = null,
            visibleMccMnc = emptyList(),
        )
    }
}
