package ae.mimeren.ivi.data.model

/** Immutable snapshot of SIM, radio, APN and cloud state. */
data class UsimSnapshot(
    val sim: SimIdentity,
    val radio: RadioStatus,
    val apns: List<ApnEntry>,
    val cloud: List<CloudService>,
    val vin: String?,
    val tspHost: String?,
    /** Time the snapshot was taken, in milliseconds. */
    val capturedAtMillis: Long,
    val propCount: Int,
) {
    companion object {
        /**
         * Placeholder with unknown SIM and radio, no APNs or cloud services, null VIN and host,
         * and a capture time of 0.
         */
        val EMPTY = UsimSnapshot(
            sim = SimIdentity.UNKNOWN,
            radio = RadioStatus.UNKNOWN,
            apns = emptyList(),
            cloud = emptyList(),
            vin = null,
            tspHost = null,
            capturedAtMillis = 0L,
            propCount = 0,
        )
    }
}
