/*
 * A foreground service runs one coroutine loop that polls SIM, registration and APN telemetry once
 * a minute and, when data has stayed down past the user's threshold with a SIM inserted, cycles
 * the radio, stores the time and posts an alert. The companion's start checks the enabled
 * preference before launching, and the loop rechecks it on every pass, stopping the service once
 * it is off. onDestroy cancels the scope, which ends the loop. The offline and last-cycle times
 * live only in the loop's locals, so they reset whenever the service is recreated.
 */
package ae.mimeren.ivi.service

import ae.mimeren.ivi.DolphinApp
import ae.mimeren.ivi.MainActivity
import ae.mimeren.ivi.R
import ae.mimeren.ivi.data.model.ApnState
import ae.mimeren.ivi.data.prefs.DolphinPreferences
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps the 4G link alive by cycling the modem when it stays offline.
 *
 * Polls [ae.mimeren.ivi.data.telemetry.TelemetryRepository] every minute. If the radio
 * reports no internet (no APN [ApnState.Connected] or no registration)
 * continuously for the configured threshold, fires
 * [ae.mimeren.ivi.data.actions.ConnectivityActions.cycleRadio].
 * Respects a cooldown to avoid thrashing.
 *
 * Without a SIM present the watchdog never fires (there's nothing to rescue).
 */
class ModemWatchdogService : Service() {
    /**
     * Default dispatcher keeps polling off the main thread; with SupervisorJob a failed loop
     * leaves the scope usable, so a later start can launch a new loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Checked by onStartCommand to tell whether a loop is already running.
     */
    private var loop: Job? = null

    /**
     * Started only; binding returns no interface.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildNotification(getString(R.string.modem_watchdog_running))
        // Runs on every start, including repeats, so each startForegroundService call from start
        // is answered with a foreground notification.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            else 0,
        )
        // A repeated start, such as a sticky restart, keeps the running loop and its cooldown.
        if (loop?.isActive != true) loop = scope.launch { runWatchdogLoop() }
        // A sticky restart recreates the service with fresh loop state, so both the offline timer
        // and the cooldown start over.
        return START_STICKY
    }

    override fun onDestroy() {
        // The loop stops at its next suspension point, such as delay or first().
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun runWatchdogLoop() {
        val container = DolphinApp.container(applicationContext)
        val prefs = container.preferences
        val watcher = container.telemetry
        val actions = container.actions

        // Null means data is up or no offline poll has been seen yet. A lastCycleMs of 0 makes the
        // cooldown check pass for the first rescue.
        var offlineSinceMs: Long? = null
        var lastCycleMs = 0L

        while (scope.isActive) {
            // Read on every pass so a changed setting takes effect within one poll.
            val enabled = prefs.modemWatchdogEnabled.first()
            if (!enabled) {
                stopSelf()
                return
            }
            // For example, 5 minutes gives 300000 ms, so a rescue comes on the first poll at least
            // 300 s after the first offline poll.
            val thresholdMs = prefs.modemWatchdogThresholdMinutes.first() * 60_000L

            val snapshot = watcher.usimSnapshot()
            // An empty APN list counts as offline.
            val hasData = snapshot.apns.any { it.state == ApnState.Connected } && snapshot.radio.registered
            if (hasData) {
                offlineSinceMs = null
            } else if (snapshot.sim.present) {
                val now = System.currentTimeMillis()
                if (offlineSinceMs == null) offlineSinceMs = now
                val offlineFor = now - offlineSinceMs
                val sinceLastCycle = now - lastCycleMs
                // After a rescue at T the timer restarts at about T+60 s; even with a 5-minute
                // threshold, the cooldown holds the next rescue until T+900 s.
                if (offlineFor >= thresholdMs && sinceLastCycle >= COOLDOWN_MS) {
                    Log.i(TAG, "4G offline for ${offlineFor}ms — cycling modem")
                    actions.cycleRadio()
                    prefs.setModemWatchdogLastAction(now)
                    lastCycleMs = now
                    offlineSinceMs = null
                    notifyUser(getString(R.string.modem_watchdog_cycled))
                }
            }

            delay(POLL_MS)
        }
    }

    private fun notifyUser(message: String) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // ALERT_ID differs from NOTIFICATION_ID, so the alert does not replace the ongoing
        // notification.
        nm.notify(ALERT_ID,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_dolphin_mono)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun buildNotification(text: String): Notification {
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_dolphin_mono)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(openIntent)
            .build()
    }

    companion object {
        /** The notification channel that DolphinApp creates and this service posts to. */
        const val CHANNEL_ID = "dolphin.watchdog"
        private const val TAG = "DolphinWatchdog"
        private const val POLL_MS = 60_000L
        private const val COOLDOWN_MS = 15 * 60_000L     // 15 min between rescues
        private const val NOTIFICATION_ID = 4202
        private const val ALERT_ID = 4203

        fun start(context: Context) {
            val prefs = DolphinPreferences(context)
            // Reads the preference synchronously on the caller's thread and skips launching when
            // the watchdog is off.
            if (!prefs.modemWatchdogEnabledBlocking()) return
            val intent = Intent(context, ModemWatchdogService::class.java)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ModemWatchdogService::class.java))
        }
    }
}
