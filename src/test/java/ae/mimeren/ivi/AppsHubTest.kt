/*
 * Robolectric Compose tests for the apps hub's three tabs: the vendor catalogue, the list of
 * installed apps and the file browser. Each test opens the apps rail and then a tab through
 * openTab, drives the UI by visible text, and checks the outcome through the shadow application's
 * next started intent, the latest toast or the positions of nodes. Tests that need packages
 * register them with the shadow package manager before the tab opens. The file test makes a real
 * folder under /data/local/tmp and removes it in a finally block.
 */
package ae.mimeren.ivi

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = HEAD_UNIT)
class AppsHubTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * CleanState is the outer rule, so its setup runs before the compose rule starts the activity,
     * and its teardown runs after the activity has closed.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(CleanState(hostActivity = true)).around(compose)

    /**
     * A tab of 0 keeps the tab that the apps section opens on; any other value is the string
     * resource id of the tab label to tap.
     */
    private fun openTab(tab: Int) {
        compose.showRoot()
        compose.openRail(R.string.nav_apps)
        if (tab != 0) compose.onNodeWithText(app.getString(tab)).performClick()
    }

    private fun click(text: String) {
        // onNodeWithText fails unless exactly one node matches, so the helper waits for the text
        // to appear before clicking content that loads later.
        compose.awaitText(text)
        compose.onNodeWithText(text).performClick()
    }

    /** No answer → the offline message; reload with the server → notice and listings; install opens the URL. */
    @Test
    fun apkLounge() {
        openTab(0)
        compose.awaitText("Catalogue unavailable offline")
        // The server is switched on only after the offline message has been checked, so the first
        // load gets no answer and the refresh has to fetch the listings.
        VendorServer.use()
        click(app.getString(R.string.action_refresh))
        compose.awaitText("Offline Maps")
        compose.onNodeWithText("Test profile served by the local vendor-server stand-in.").assertExists()
        // Each listing has its own install button; the test taps the first one and expects the
        // Offline Maps APK link in the assertion below.
        compose.onAllNodesWithText(app.getString(R.string.action_install)).onFirst().performClick()
        // nextStartedActivity returns the intent the app started, and its data is the download
        // link of the tapped listing.
        assertEquals("https://example.com/apk/offline-maps-1.4.0.apk", shadowOf(app).nextStartedActivity.dataString)
    }

    private fun install(pkg: String, label: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            // nonLocalizedLabel is the label the package manager reports for the app, and it is
            // the text the list displays.
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        // The MAIN/LAUNCHER filter makes the fake activity show up as a launchable entry for the
        // package.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Sorted by label, search by label and by package, launch on the passenger display from dumpsys. */
    @Test
    fun installedApps() {
        install("com.example.zeta", "Zeta Player")
        install("org.sample.alpha", "alpha Maps")
        openTab(R.string.apps_installed_tab)
        compose.awaitText("Zeta Player")
        val top = { label: String -> compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.top }
        // The order ignores case: plain string order would put "Zeta" before "alpha" ('Z' is 90,
        // 'a' is 97), and so would package order (com.example before org.sample), so this rules
        // out both.
        assertTrue(top("alpha Maps") < top("Zeta Player"))

        compose.onNode(hasSetTextAction()).performTextInput("alpha")
        compose.onNodeWithText("Zeta Player").assertDoesNotExist()
        // "example" appears only in the package name com.example.zeta and in neither label, so
        // this step checks search by package.
        compose.onNode(hasSetTextAction()).performTextReplacement("example")
        compose.onNodeWithText("alpha Maps").assertDoesNotExist()

        compose.awaitText(app.getString(R.string.apps_passenger_ready, "Passenger Display", 2))
        // After the filter only Zeta Player is listed, so exactly one launch button exists and it
        // must start that package.
        compose.onNodeWithContentDescription(app.getString(R.string.apps_launch_passenger)).performClick()
        compose.await { ShadowToast.getTextOfLatestToast() == "Launched on display 2" }
        assertEquals("com.example.zeta", shadowOf(app).nextStartedActivity.component?.packageName)
    }

    /** Quick-access roots, browse a real folder, open a file and an APK through the FileProvider, go up. */
    @Test
    fun filesBrowseOpenAndGoUp() {
        val dir = File("/data/local/tmp/dolphin-test-" + UUID.randomUUID())
        // Walks up from dir to the highest ancestor that does not exist yet, so the finally block
        // deletes exactly what mkdirs creates; if the parent already exists, made is dir itself.
        val made = generateSequence(dir) { it.parentFile }.takeWhile { !it.exists() }.last()
        try {
            assertTrue(dir.mkdirs())
            File(dir, "notes.txt").writeText("notes")
            File(dir, "app.apk").writeText("apk")
            openTab(R.string.apps_files_tab)
            compose.awaitText("/storage/emulated/0")
            click("/data/local/tmp")
            click(dir.name)
            // A plain file is expected to open with the wildcard MIME type, and an APK with the
            // package-archive type.
            for ((name, type) in listOf("notes.txt" to "*/*", "app.apk" to "application/vnd.android.package-archive")) {
                click(name)
                val opened = shadowOf(app).nextStartedActivity
                // Files are shared as content URIs under the provider's local_tmp root, followed
                // by the test folder and the file name.
                assertEquals("content://ae.mimeren.ivi.fileprovider/local_tmp/${dir.name}/$name", opened.dataString)
                assertEquals(type, opened.type)
            }
            compose.onNodeWithText(app.getString(R.string.files_quick_access)).assertDoesNotExist()
            click(app.getString(R.string.files_go_up))
            compose.awaitText(app.getString(R.string.files_quick_access))
        } finally {
            made.deleteRecursively()
        }
    }
}
