/*
 * Tests ConnectivityActions and DisplayActions against the device state folder that CleanState
 * resets before each test. A ContextWrapper whose content resolver throws SecurityException forces
 * the settings-tool path. Each restore result is flattened to name, success and detail strings, so
 * a whole run compares as one list. The display tests rewrite the dumpsys display output or rename
 * Robolectric's default display, then check discovery and the passenger and main choices.
 */
package ae.mimeren.ivi.data

import ae.mimeren.ivi.CleanState
import ae.mimeren.ivi.DeviceState
import ae.mimeren.ivi.app
import ae.mimeren.ivi.data.actions.CarDisplay
import ae.mimeren.ivi.data.actions.ConnectivityActions
import ae.mimeren.ivi.data.actions.DisplayActions
import ae.mimeren.ivi.data.actions.DisplayRole
import android.content.ContentResolver
import android.content.Context
import android.content.ContextWrapper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay

@RunWith(AndroidJUnit4::class)
class ActionsTest {
    @get:Rule
    val clean = CleanState()

    /**
     * The app on a head unit where WRITE_SECURE_SETTINGS was not granted: the platform refuses the
     * write, so the actions fall back to the `settings` tool (Robolectric itself accepts every write).
     */
    private val ungranted: Context = object : ContextWrapper(app) {
        // Every resolver access throws, so any Settings write through this context fails the way
        // an ungranted write does.
        override fun getContentResolver(): ContentResolver = throw SecurityException("WRITE_SECURE_SETTINGS")
    }

    /**
     * The global settings file that the settings tool reads and writes inside the device state
     * folder.
     */
    private val settings = File(DeviceState.dir, "settings-global")

    /**
     * Runs a full restore and renders each step as, for example, Data roaming: true,
     * data_roaming=1.
     */
    private fun restore(context: Context) =
        runBlocking { ConnectivityActions(context).restoreConnectivity() }.steps.map { "${it.name}: ${it.ok}, ${it.detail}" }

    @Test
    fun restoreWritesThroughTheSettingsTool() {
        // Starting point: cell, bluetooth and wifi in the airplane radios, with roaming and mobile
        // data off.
        settings.writeText("airplane_mode_radios=cell,bluetooth,wifi\ndata_roaming=0\nmobile_data=0\n")
        assertEquals(
            listOf(
                "Wi-Fi protection: true, 'cell,bluetooth,wifi' -> 'cell'",
                "Data roaming: true, data_roaming=1",
                "Mobile data: true, mobile_data=1",
                "Data service: true, svc data enable",
            ),
            restore(ungranted),
        )
        // After the restore, only cell is left in airplane_mode_radios, the toggleable list is
        // wifi, bluetooth, nfc and wimax, and roaming and mobile data are 1.
        assertEquals(
            listOf("cell", "wifi,bluetooth,nfc,wimax", "1", "1"),
            listOf("airplane_mode_radios", "airplane_mode_toggleable_radios", "data_roaming", "mobile_data").map(DeviceState::setting),
        )
    }

    @Test
    fun failedWritesGiveFailedSteps() {
        // A file where the state folder should be: every `settings put` fails.
        DeviceState.dir.deleteRecursively()
        // deleteRecursively left no directory, so writeText creates a plain file at that path.
        DeviceState.dir.writeText("")
        try {
            val steps = restore(ungranted)
            assertEquals(
                listOf("Wi-Fi protection", "Data roaming", "Mobile data").map { "$it: false, needs WRITE_SECURE_SETTINGS" },
                steps.take(3),
            )
            // The data-service step runs a shell command, so only its failure prefix is fixed; the
            // step text is the assertion message to show what came back.
            assertTrue(steps[3], steps[3].startsWith("Data service: false, "))
        } finally {
            // Puts the folder back even when an assertion fails.
            DeviceState.reset()
        }
    }

    @Test
    fun writeThatDoesNotReadBackFails() {
        // Robolectric accepts the platform write, but the device still reads back 0.
        settings.writeText("airplane_mode_radios=cell\ndata_roaming=0\nmobile_data=1\n")
        // The second step is Data roaming; its detail shows the value read back, 0, so the step
        // fails although the write was accepted.
        assertEquals("Data roaming: false, data_roaming=0", restore(app)[1])
    }

    @Test
    fun discoveryFindsThePassengerDisplayThatDumpsysLists() {
        val actions = DisplayActions(app)
        val displays = runBlocking { actions.discoverDisplays() }
        // From the copied dumpsys output, display 2 is the passenger screen with its size, and
        // display 0 is the main one.
        assertEquals(CarDisplay(2, "Passenger Display", DisplayRole.Passenger, 1920, 720), actions.passengerDisplay(displays))
        assertEquals(0, actions.mainDisplay(displays).id)
    }

    @Test
    fun displayFoundByItsIdLineTakesNothingFromTheDisplayBefore() {
        // Appends a display with no name line, whose fields must not be taken from the display
        // listed before it.
        File(DeviceState.dir, "dumpsys/display").writeText(
            File(DeviceState.dir, "dumpsys/display").readText() + "  Display 3:\n    mDisplayId=3\n",
        )
        val displays = runBlocking { DisplayActions(app).discoverDisplays() }
        // No name or size follows its id line, so the name falls back to Display 3 and width and
        // height to 0.
        assertEquals(CarDisplay(3, "Display 3", DisplayRole.Other, 0, 0), displays.last())
    }

    @Test
    fun displaysAreClassifiedInOrder() {
        // Renames Robolectric's default display 0 to a passenger-like name; it must still be
        // classified Main.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setName("Passenger Screen")
        File(DeviceState.dir, "dumpsys/display").writeText(
            """
            Display 3: displayId=3 name="Rear Cluster"
            Display 4: displayId=4 name="Instrument Cluster"
            Display 5: displayId=5 name="HDMI"
            """.trimIndent(),
        )
        // Rear Cluster is Passenger, not Cluster, so the passenger match is tried first; HDMI
        // matches neither and is Other.
        assertEquals(
            listOf(0 to DisplayRole.Main, 3 to DisplayRole.Passenger, 4 to DisplayRole.Cluster, 5 to DisplayRole.Other),
            runBlocking { DisplayActions(app).discoverDisplays() }.map { it.id to it.role },
        )
    }

    @Test
    fun passengerAndMainDisplaysFallBackAsDocumented() {
        val actions = DisplayActions(app)
        // Builds a display with a name taken from its id, leaving the remaining fields at their
        // defaults.
        fun d(id: Int, role: DisplayRole) = CarDisplay(id, "d$id", role)
        // With no Passenger role, d5 is chosen, passing over d0 and the Cluster d4.
        assertEquals(d(5, DisplayRole.Other), actions.passengerDisplay(listOf(d(0, DisplayRole.Other), d(4, DisplayRole.Cluster), d(5, DisplayRole.Other))))
        // Only id 0 and a cluster remain, so there is no passenger display.
        assertNull(actions.passengerDisplay(listOf(d(0, DisplayRole.Main), d(4, DisplayRole.Cluster))))
        // A Main role wins over id 0; without one, id 0 is taken; with neither, a Main display
        // with id 0 named Main screen is made up.
        assertEquals(d(1, DisplayRole.Main), actions.mainDisplay(listOf(d(0, DisplayRole.Other), d(1, DisplayRole.Main))))
        assertEquals(d(0, DisplayRole.Other), actions.mainDisplay(listOf(d(2, DisplayRole.Passenger), d(0, DisplayRole.Other))))
        assertEquals(CarDisplay(0, "Main screen", DisplayRole.Main), actions.mainDisplay(listOf(d(2, DisplayRole.Passenger))))
    }
}
