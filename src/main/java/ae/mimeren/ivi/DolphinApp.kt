/*
 * Application class that lazily builds one DolphinContainer on first use and, at process start,
 * creates the watchdog's low-importance channel titled with the watchdog string; the companion's
 * container(context) reaches the container from any context through its application context.
 */
package ae.mimeren.ivi

import ae.mimeren.ivi.service.ModemWatchdogService
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

class DolphinApp : Application() {
    val container: DolphinContainer by lazy { DolphinContainer(this) }

    override fun onCreate() {
        super.onCreate()
        // The channel that the modem watchdog's notifications post to.
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(ModemWatchdogService.CHANNEL_ID, getString(R.string.tweaks_watchdog_title), NotificationManager.IMPORTANCE_LOW),
        )
    }

    companion object {
        fun container(context: Context): DolphinContainer =
            (context.applicationContext as DolphinApp).container
    }
}
