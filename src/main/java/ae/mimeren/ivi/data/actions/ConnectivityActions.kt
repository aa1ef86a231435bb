package ae.mimeren.ivi.data.actions

import ae.mimeren.ivi.data.shell.Shell
import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.delay

/**
 * Cellular recovery actions:
 *   • restoreConnectivity — airplane guard + enable roaming + mobile data + svc-data
 *   • cycleRadio — airplane on → settle → airplane off → re-attach
 */
class ConnectivityActions(private val context: Context) {

    /** Airplane-guard first, then data keys. */
    suspend fun restoreConnectivity(): ActionReport {
        val steps = mutableListOf<ActionStep>()
        steps += protectWifiFromAirplaneToggle()
        steps += putGlobal("data_roaming", 1, "Data roaming", "تجوال البيانات")
        steps += putGlobal("mobile_data", 1, "Mobile data", "بيانات الجوال")
        val svc = Shell.run("svc data enable")
        // Output containing "Killed" counts as failure even when the command itself reports ok.
        steps += ActionStep(
            "Data service", "خدمة البيانات",
            svc.ok && !svc.text.contains("Killed"),
            svc.text.ifBlank { "svc data enable" }
        )
        return ActionReport("Restore 4G + Roaming", steps)
    }

    /** Full radio off→settle→on→attach-wait. */
    suspend fun cycleRadio(): ActionReport {
        val steps = mutableListOf<ActionStep>()
        steps += protectWifiFromAirplaneToggle()
        val off = Shell.run("cmd connectivity airplane-mode enable")
        steps += ActionStep("Radio off", "إيقاف الراديو", off.ok, off.text.ifBlank { "airplane-mode enable" })
        // The radio gets 10 s off, then 20 s to re-attach, so this call suspends about 30 s.
        delay(RADIO_SETTLE_MS)
        val on = Shell.run("cmd connectivity airplane-mode disable")
        steps += ActionStep("Radio on", "تشغيل الراديو", on.ok, on.text.ifBlank { "airplane-mode disable" })
        delay(ATTACH_WAIT_MS)
        return ActionReport("Radio Cycle", steps)
    }

    /**
     * Sets airplane_mode_radios=cell (and, if that succeeded, the list of
     * toggleable radios) so "Airplane mode" kills only cellular — Wi-Fi
     * survives the airplane toggle.
     */
    private suspend fun protectWifiFromAirplaneToggle(): ActionStep {
        val current = Shell.run("settings get global airplane_mode_radios").stdout.trim()
        // Already "cell": nothing is written and the step reports success.
        if (current == "cell") {
            return ActionStep("Wi-Fi protection", "حماية الواي فاي", true, "airplane_mode_radios=cell")
        }
        val ok = putGlobalRaw("airplane_mode_radios", "cell")
        // The toggleable list is written only when the radios write succeeded.
        if (ok) putGlobalRaw("airplane_mode_toggleable_radios", "wifi,bluetooth,nfc,wimax")
        return ActionStep(
            "Wi-Fi protection", "حماية الواي فاي", ok,
            if (ok) "'$current' -> 'cell'" else "needs WRITE_SECURE_SETTINGS"
        )
    }

    /** Writes a global setting, then reads it back to verify the value stuck. */
    private suspend fun putGlobal(key: String, value: Int, name: String, nameNative: String): ActionStep {
        val ok = putGlobalRaw(key, value.toString())
        val read = Shell.run("settings get global $key").stdout.trim()
        // A write that returned true still counts as failed unless the read-back value matches,
        // e.g. "1".
        val verified = ok && read == value.toString()
        return ActionStep(name, nameNative, verified,
            if (ok) "$key=$read" else "needs WRITE_SECURE_SETTINGS")
    }

    /** Tries the native write; if it fails, falls back to `settings put` via the shell. */
    private suspend fun putGlobalRaw(key: String, value: String): Boolean {
        // runCatching turns a thrown SecurityException into false, so a missing permission falls
        // through to the shell write instead of aborting.
        if (runCatching { Settings.Global.putString(context.contentResolver, key, value) }.getOrDefault(false)) {
            return true
        }
        val res = Shell.run("settings put global $key $value")
        // The shell can report success yet print an exception or a permission denial, so the
        // output text is checked as well.
        return res.ok && !res.text.contains("Exception") &&
            !res.text.lowercase().contains("denied")
    }

    private companion object {
        const val RADIO_SETTLE_MS = 10_000L
        const val ATTACH_WAIT_MS = 20_000L
    }
}
