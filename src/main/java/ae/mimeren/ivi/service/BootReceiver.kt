package ae.mimeren.ivi.service

import ae.mimeren.ivi.DolphinApp
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * At boot: restores connectivity when auto-restore is on, and brings the modem watchdog back
 * (ModemWatchdogService.start checks its own flag).
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val pending = goAsync()
        val container = DolphinApp.container(context)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (container.preferences.autoRestoreBlocking()) container.actions.restoreConnectivity()
                ModemWatchdogService.start(context)
            } finally {
                pending.finish()
            }
        }
    }
}
