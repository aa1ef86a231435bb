/*
 * Outcome of a launch attempt: a success flag plus a readable message.
 */
package ae.mimeren.ivi.data.actions

data class LaunchResult(val ok: Boolean, val message: String)
