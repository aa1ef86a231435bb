package ae.mimeren.ivi.ui.vm

/** An installed app package. */
data class InstalledApp(
    val label: String,
    val packageName: String,
    val versionName: String,
    /** True for built-in / preinstalled packages, false for user-installed ones. */
    val system: Boolean,
    /** False when the package has been disabled. */
    val enabled: Boolean,
)
