/*
 * Starts in loading with an empty catalogue, an empty notice and no error.
 */
package ae.mimeren.ivi.ui.vm

import ae.mimeren.ivi.data.licence.ApkListing

data class LoungeUiState(
    val listings: List<ApkListing> = emptyList(),
    val notice: String = "",
    val loading: Boolean = true,
    val error: String? = null,
)
