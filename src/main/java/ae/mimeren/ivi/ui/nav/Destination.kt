/*
 * Maps each top-level screen to its navigation route, title string resource and icon, and resolves
 * a route string back to its entry. Lookups that fail land on Home, so a caller always gets a
 * usable destination.
 */
package ae.mimeren.ivi.ui.nav

import ae.mimeren.ivi.R
import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Top-level navigation destinations: Home, Connection, Tweaks, Apps, Licence, Settings.
 */
enum class Destination(val route: String, @StringRes val title: Int, val icon: ImageVector) {
    /**
     * Declaration order is the order of entries, which fromRoute scans, so a duplicated route
     * string would resolve to the earlier entry.
     */
    Home("home", R.string.nav_home, Icons.Filled.Home),
    Connection("connection", R.string.nav_connection, Icons.Filled.SimCard),
    Tweaks("tweaks", R.string.nav_tweaks, Icons.Filled.Tune),
    Apps("apps", R.string.nav_apps, Icons.Filled.Apps),
    Licence("licence", R.string.nav_licence, Icons.Filled.VerifiedUser),
    Settings("settings", R.string.nav_settings, Icons.Filled.Settings),
    ;

    companion object {
        /** Start destination, also the fallback for unknown routes. */
        val Start = Home

        /**
         * Matching is exact and case-sensitive: "apps" gives Apps, while "Apps", "foo" or null all
         * give Home.
         */
        fun fromRoute(route: String?): Destination =
            entries.firstOrNull { it.route == route } ?: Start
    }
}
