package ae.mimeren.ivi.data.actions

/**
 * A screen of the head unit; width and height stay 0 when no size is known.
 */
data class CarDisplay(
    val id: Int,
    val name: String,
    val role: DisplayRole,
    val width: Int = 0,
    val height: Int = 0,
)
