package ae.mimeren.ivi.ui.vm

/** Busy flag for the SIM utility in-flight actions. */
enum class UsimBusy { Idle, Refreshing, Restoring, Cycling }
