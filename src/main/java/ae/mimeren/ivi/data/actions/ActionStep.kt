package ae.mimeren.ivi.data.actions

/**
 * One step of an [ActionReport]; detail is what the tool answered or why the step failed.
 */
data class ActionStep(
    val name: String,
    val nameNative: String,
    val ok: Boolean,
    val detail: String,
)
