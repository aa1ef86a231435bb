package ae.mimeren.ivi

import ae.mimeren.ivi.data.prefs.dataStore
import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The app as Robolectric created it from the manifest. */
val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Runs the main looper until [condition] holds: work that hops back to the main thread (view-model
 * coroutines after I/O) runs only when the test idles it.
 */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The device stand-in's state folder (surefire names it), fresh from stubs/device-state. */
object DeviceState {
    val dir = File(System.getenv("DOLPHIN_DEVICE_STATE"))

    fun reset() {
        dir.deleteRecursively()
        File("stubs/device-state").copyRecursively(dir)
    }

    /** Sets a property in the stand-in's getprop store. */
    fun prop(key: String, value: String) {
        val props = File(dir, "props")
        val kept = props.readLines().filterNot { it.startsWith("[$key]:") }
        props.writeText((kept + "[$key]: [$value]").joinToString("\n", postfix = "\n"))
    }

    /** Sets a global setting in the stand-in's store. */
    fun setting(key: String, value: String) {
        val file = File(dir, "settings-global")
        file.writeText((file.readLines().filterNot { it.startsWith("$key=") } + "$key=$value").joinToString("\n", postfix = "\n"))
    }

    fun setting(key: String): String? =
        File(dir, "settings-global").readLines().firstOrNull { it.startsWith("$key=") }?.substringAfter('=')
}

/**
 * Starts each test from a known state, before the activity under test is launched: empty
 * preferences (the DataStore outlives a test), English, a fresh device state; with [hostActivity],
 * a plain ComponentActivity is registered to host composables behind the licence gate.
 */
class CleanState(private val hostActivity: Boolean = false, private val locale: String? = null) : ExternalResource() {
    override fun before() {
        Locale.setDefault(Locale.US)
        runBlocking { app.dataStore.edit { it.clear() } }
        locale?.let { runBlocking { DolphinApp.container(app).preferences.setAppLocale(it) } }
        DeviceState.reset()
        if (hostActivity) {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }
}

/** The vendor server stand-in on a free local port; the app reaches it through the API base override. */
object VendorServer {
    val url: String by lazy {
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "stubs/VendorServer.java", "0",
            "stubs/server/profile.json", "stubs/server/release.json",
        ).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        process.inputStream.bufferedReader().readLine().substringAfter("listening on ")
    }

    fun use() = runBlocking { DolphinApp.container(app).preferences.setApiBase(url) }
}
