package ae.mimeren.ivi

import ae.mimeren.ivi.data.prefs.dataStore
import ae.mimeren.ivi.ui.DolphinRoot
import ae.mimeren.ivi.ui.theme.DolphinTheme
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** A head unit's landscape screen, for the tests that show the app's screens. */
const val HEAD_UNIT = "w1280dp-h720dp"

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
    fun prop(key: String, value: String) = replaceLine("props", "[$key]:", "[$key]: [$value]")

    /** Sets a global setting in the stand-in's store. */
    fun setting(key: String, value: String) = replaceLine("settings-global", "$key=", "$key=$value")

    /** Writes [line] to file [name] in place of any line that starts with [prefix]. */
    private fun replaceLine(name: String, prefix: String, line: String) {
        val file = File(dir, name)
        file.writeText((file.readLines().filterNot { it.startsWith(prefix) } + line).joinToString("\n", postfix = "\n"))
    }

    fun setting(key: String): String? =
        File(dir, "settings-global").readLines().firstOrNull { it.startsWith("$key=") }?.substringAfter('=')
}

/**
 * Starts each test from a known state, before the activity under test is launched: empty
 * preferences (the DataStore outlives a test), English, a fresh device state; with [hostActivity],
 * a plain ComponentActivity is registered to host composables behind the licence gate. The API
 * base points at the vendor server stand-in with [server], else at a closed local port, so no test
 * reaches past 127.0.0.1.
 */
class CleanState(
    private val hostActivity: Boolean = false,
    private val locale: String? = null,
    private val server: Boolean = false,
) : ExternalResource() {
    override fun before() {
        Locale.setDefault(Locale.US)
        runBlocking { app.dataStore.edit { it.clear() } }
        locale?.let { runBlocking { DolphinApp.container(app).preferences.setAppLocale(it) } }
        if (server) VendorServer.use() else VendorServer.useNone()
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

    /** Points the app at a local port nothing listens on: every request fails at once. */
    fun useNone() = runBlocking {
        DolphinApp.container(app).preferences.setApiBase("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
    }
}

/** DolphinRoot as the licence gate shows it once the licence is Active, in English. */
fun ComposeContentTestRule.showRoot(onLocaleChange: (String) -> Unit = {}) =
    setContent { DolphinTheme { DolphinRoot(currentLocale = "en", onLocaleChange = onLocaleChange) } }

/** Clicks the rail item [title] (the rail comes first among clickable nodes of that text). */
fun ComposeContentTestRule.openRail(title: Int) =
    onAllNodes(hasText(app.getString(title)) and hasClickAction()).onFirst().performClick()

/** The top bar's title: the text beside the language chip. */
fun ComposeContentTestRule.topBar(title: Int) = onNode(hasText(app.getString(title)) and hasAnySibling(hasText("EN")))

/** Waits until a node with [text] is in the tree. */
fun ComposeContentTestRule.awaitText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Waits for [condition], letting the main looper run the app's coroutines in between. */
fun ComposeContentTestRule.await(condition: () -> Boolean) = waitUntil(10_000) { waitForIdle(); condition() }

/** The text on the clipboard. */
val clipboardText: String? get() = app.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text?.toString()
