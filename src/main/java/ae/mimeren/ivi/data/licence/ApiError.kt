/*
 * Serializable error body where detail and code default to empty when absent.
 */
package ae.mimeren.ivi.data.licence

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(val detail: String = "", val code: String = "")
