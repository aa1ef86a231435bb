package ae.mimeren.ivi.data.actions

/**
 * Outcome of a recovery action: its title and each step taken, in order.
 */
data class ActionReport(val title: String, val steps: List<ActionStep>) {
    val allOk: Boolean get() = steps.all { it.ok }
}
