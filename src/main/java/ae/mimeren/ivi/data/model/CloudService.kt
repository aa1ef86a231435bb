/*
 * Pairs a cloud service's id and two display names with its health and a detail string.
 */
package ae.mimeren.ivi.data.model

data class CloudService(
    val id: String,
    val name: String,
    val nameNative: String,
    val health: ServiceHealth,
    val detail: String,
)
