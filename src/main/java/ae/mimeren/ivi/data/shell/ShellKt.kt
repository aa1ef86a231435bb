package ae.mimeren.ivi.data.shell

/**
 * Log tag for Shell's warnings; being internal, it is visible only within this module.
 */
internal const val TAG = "DolphinShell"
