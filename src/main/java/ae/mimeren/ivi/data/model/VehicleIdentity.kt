package ae.mimeren.ivi.data.model

/**
 * Vehicle identity: build and device facts plus optional VIN and board.
 */
data class VehicleIdentity(
    val model: String,
    val manufacturer: String,
    val brand: String,
    val device: String,
    val androidRelease: String,
    val sdkInt: Int,
    val buildFingerprint: String,
    val buildDate: String?,
    val securityPatch: String?,
    val vin: String?,
    val board: String?,
) {
    /**
     * Text before the first dot, so "12.1" gives "12"; a release with no dot comes back whole.
     */
    val majorVersion: String get() = androidRelease.substringBefore('.')
}
