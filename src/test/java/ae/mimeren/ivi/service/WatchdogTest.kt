package ae.mimeren.ivi.service

import ae.mimeren.ivi.CleanState
import ae.mimeren.ivi.DeviceState
import ae.mimeren.ivi.DolphinApp
import ae.mimeren.ivi.R
import ae.mimeren.ivi.app
import ae.mimeren.ivi.idleUntil
import ae.mimeren.ivi.data.prefs.dataStore
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class WatchdogTest {
    @get:Rule
    val clean = CleanState()

    private val prefs get() = DolphinApp.container(app).preferences

    /** The watchdog enabled with no threshold, so its first poll decides (the setter keeps 2..30 min). */
    private fun enableWithoutThreshold() = runBlocking {
        prefs.setModemWatchdogEnabled(true)
        app.dataStore.edit { it[intPreferencesKey("modem_watchdog_threshold_min")] = 0 }
    }

    private fun noConnectedApn() {
        DeviceState.prop("net.lte.apn1.state", "disconnected")
        DeviceState.prop("net.lte.apn2.state", "disconnected")
    }

    /** Runs the service's loop, [during] it then for [millis], and stops it; returns its foreground notification. */
    private fun runService(millis: Long, during: (ServiceController<ModemWatchdogService>) -> Unit = {}): Notification? {
        val controller = Robolectric.buildService(ModemWatchdogService::class.java).create().startCommand(0, 1)
        val foreground = shadowOf(controller.get()).lastForegroundNotification
        during(controller)
        Thread.sleep(millis)
        controller.destroy()
        return foreground
    }

    @Test
    fun offlineWithASimCyclesTheRadioStoresTheTimeAndNotifies() {
        enableWithoutThreshold()
        noConnectedApn()
        val foreground = runService(20_000) { service ->
            // Once the radio is back on, a second start (a sticky restart, say) keeps the one loop:
            // a second loop, with a cooldown of its own, would turn the radio off again.
            idleUntil(20_000) { DeviceState.setting("airplane_mode_on") == "0" }
            service.startCommand(0, 2)
            repeat(60) { Thread.sleep(100); assertEquals("0", DeviceState.setting("airplane_mode_on")) }
        }

        assertEquals("dolphin.watchdog", foreground?.channelId)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        assertNotNull(manager.getNotificationChannel("dolphin.watchdog"))
        // Airplane mode went on and off again through the device's cmd tool.
        assertEquals("0", DeviceState.setting("airplane_mode_on"))
        assertTrue(runBlocking { prefs.modemWatchdogLastAction.first() } > 0)
        val alert = shadowOf(manager).allNotifications.map { shadowOf(it).contentText }
        assertTrue(app.getString(R.string.modem_watchdog_cycled) in alert)
    }

    @Test
    fun noCycleWithoutASimOrBeforeTheThreshold() {
        enableWithoutThreshold()
        noConnectedApn()
        DeviceState.prop("gsm.sim.state", "ABSENT")
        runService(4_000)
        runBlocking { prefs.setModemWatchdogThresholdMinutes(5) }
        DeviceState.prop("gsm.sim.state", "LOADED")
        runService(4_000)

        assertNull(DeviceState.setting("airplane_mode_on"))
        assertEquals(0L, runBlocking { prefs.modemWatchdogLastAction.first() })
    }

    @Test
    fun bootRestoresConnectivityWhenAutoRestoreIsOnAndBringsTheWatchdogBack() {
        runBlocking { prefs.setModemWatchdogEnabled(true) }
        DeviceState.setting("mobile_data", "0")
        boot()
        // `svc data enable`, the restore's last step, turned mobile data on.
        assertEquals("1", DeviceState.setting("mobile_data"))

        DeviceState.setting("mobile_data", "0")
        runBlocking { prefs.setAutoRestore(false) }
        boot()
        assertEquals("0", DeviceState.setting("mobile_data"))
    }

    /** Sends the boot broadcast and waits until the receiver has started the watchdog, its last step. */
    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        var started: Intent? = null
        idleUntil { shadowOf(app).nextStartedService?.also { started = it } != null }
        assertEquals(ModemWatchdogService::class.java.name, started?.component?.className)
    }
}
