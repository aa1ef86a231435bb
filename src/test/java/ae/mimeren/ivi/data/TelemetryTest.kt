/*
 * Tests the telemetry reader against the props file and dumpsys output in the device state folder,
 * which CleanState resets before each test. usimSnapshot combines SIM identity, radio status, APN
 * states and cloud service health in one read. Each test rewrites props or a dumpsys file before
 * reading. The last tests cover PropTable's parsing rules on their own.
 */
package ae.mimeren.ivi.data

import ae.mimeren.ivi.CleanState
import ae.mimeren.ivi.DeviceState
import ae.mimeren.ivi.DolphinApp
import ae.mimeren.ivi.app
import ae.mimeren.ivi.data.model.ApnState
import ae.mimeren.ivi.data.model.RadioStatus
import ae.mimeren.ivi.data.model.ServiceHealth
import ae.mimeren.ivi.data.model.SimIdentity
import ae.mimeren.ivi.data.model.VehicleIdentity
import ae.mimeren.ivi.data.shell.PropTable
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TelemetryTest {
    @get:Rule
    val clean = CleanState()

    private val telemetry get() = DolphinApp.container(app).telemetry

    /**
     * A fresh snapshot per call, so it sees files written just before.
     */
    private fun snapshot() = runBlocking { telemetry.usimSnapshot() }

    /**
     * Replaces one dumpsys output file, such as dumpsys/telephony.registry.
     */
    private fun dump(name: String, text: String) = File(DeviceState.dir, "dumpsys/$name").writeText(text)

    @Test
    fun snapshotReadsTheStateFolder() {
        // Replaces the whole props file, so any property not listed here is absent.
        File(DeviceState.dir, "props").writeText(
            """
            [gsm.sim.state]: [LOADED]
            [gsm.sim.operator.alpha]: [du]
            [gsm.sim.operator.numeric]: [42403]
            [ril.csim.iccid]: [8997103]
            [ril.imsi]: [424030007]
            [ril.imei]: [3500007]
            [persist.sys.csim.msisdn]: [+971500000007]
            [gsm.version.baseband]: [BB-7]
            [gsm.operator.numeric]: [42403]
            [gsm.network.type]: [LTE,LTE]
            [net.lte.apn1.state]: [connected]
            [net.lte.apn1.ip]: [10.0.0.7]
            [net.lte.apn2.state]: [connecting]
            [net.lte.apn3.state]: [disabled]
            [persist.sys.cloud.token_flag]: [1]
            """.trimIndent(),
        )
        // Signal and cell info: rsrp -100 at level 2, and one cell with MCC 424 and MNC 03.
        dump("telephony.registry", "mSignalStrength={rsrp=-100 level=2}\nmCellInfo=[{mMcc=424 mMnc=03}]")

        val snap = snapshot()

        // MCC and MNC come from splitting the SIM operator numeric 42403 into 424 and 03.
        assertEquals(SimIdentity("LOADED", "8997103", "424030007", "du", "424", "03", "+971500000007", "3500007", "BB-7"), snap.sim)
        // No gsm.operator.alpha: the name comes from the carrier table.
        assertEquals(RadioStatus(true, "42403", "du", false, true, true, "LTE", 2, -100, null, listOf("42403")), snap.radio)
        // Three APNs in order; only the connected one reports an IP.
        assertEquals(
            listOf(ApnState.Connected to "10.0.0.7", ApnState.Connecting to null, ApnState.Disabled to null),
            snap.apns.map { it.state to it.ip },
        )
        // Neither persist.service.host.name nor an apn3 host: no DNS lookup at all.
        assertNull(snap.tspHost)
        // The DNS check states why its health is unknown.
        assertEquals("no host configured", snap.cloud.first { it.id == "dns" }.detail)
        // Health per service, keyed by id, so the order of the checks does not matter here.
        assertEquals(
            mapOf(
                "dns" to ServiceHealth.Unknown, "registration" to ServiceHealth.Down, "token" to ServiceHealth.Up,
                "mqtt" to ServiceHealth.Up, "cloudctrl" to ServiceHealth.Up, "someip" to ServiceHealth.Unknown,
            ),
            snap.cloud.associate { it.id to it.health },
        )
    }

    @Test
    fun vehicleIdentityComesFromTheBuildProps() {
        // Every value comes from the build props in the freshly copied device state.
        assertEquals(
            VehicleIdentity(
                "IVI Stub Head Unit", "Stub", "stub", "ivi_stub", "12", 32,
                "stub/ivi_stub/ivi_stub:12/STUB.220101.001/42:user/release-keys",
                "Thu Jan  5 12:00:00 UTC 2023", "2023-01-05", "STUBV1N0000000042", "stub_board",
            ),
            runBlocking { telemetry.vehicleIdentity() },
        )
    }

    @Test
    fun mccMncSplitsAfterThreeDigits() {
        // Each value is written to props before a new snapshot; 42402 splits after three digits,
        // and 46, too short, gives no MCC or MNC.
        val split = listOf("42402", "46").map {
            DeviceState.prop("gsm.sim.operator.numeric", it)
            snapshot().sim.let { sim -> sim.mcc to sim.mnc }
        }
        assertEquals(listOf("424" to "02", null to null), split)
    }

    @Test
    fun rsrpFallsIntoTenDbBuckets() {
        // An empty prop table, so only the telephony registry dump feeds the reading.
        fun radio() = runBlocking { telemetry.readRadio(PropTable.EMPTY) }
        // Buckets 10 dB wide: -85 gives 4, -95 gives 3, -105 gives 2, -115 gives 1 and -116 gives
        // 0.
        val levels = listOf(-85, -95, -105, -115, -116).map {
            dump("telephony.registry", "mSignalStrength={rsrp=$it}")
            radio().signalLevel
        }
        assertEquals(listOf(4, 3, 2, 1, 0), levels)
        // With no rsrp at all, the level is -1 and there is no dBm value.
        dump("telephony.registry", "mSignalStrength={}")
        assertEquals(-1 to null, radio().let { it.signalLevel to it.signalDbm })
    }

    @Test
    fun cloudHealthTakesTheFirstMatchingCase() {
        // The apn3 host stands in for the blank main host; 0.0.0.0 is a blackhole answer.
        DeviceState.prop("persist.service.host.name", "")
        DeviceState.prop("persist.service.apn3.host.name", "0.0.0.0")
        // This service record is the only entry in the running-services dump, so no mqtt process
        // is listed.
        dump("activity-services", "* ServiceRecord{1 u0 com.example.autoiot/.AutoiotService}\n")

        // Keyed by id for direct lookup of each check.
        val cloud = snapshot().cloud.associateBy { it.id }

        assertEquals(ServiceHealth.Down to "0.0.0.0 (blackhole)", cloud.getValue("dns").let { it.health to it.detail })
        // A fresh token without an mqtt process.
        assertEquals(ServiceHealth.Degraded, cloud.getValue("mqtt").health)
    }

    @Test
    fun propTableTreatsBlankAsAbsent() {
        // An empty value and a single space both read as absent, so the default applies and int
        // gives null.
        val props = PropTable.parse("[a]: []\n[b]: [ ]")
        assertEquals(listOf(null, null, "x", null), listOf(props["a"], props["b"], props.get("a", "x"), props.int("b")))
    }

    @Test
    fun propTableBoolIsTrueOnlyForOneOrTrue() {
        // Only 1 and TRUE read true, so the word is matched without regard to case; yes, 0, blank
        // and a missing key are false.
        val props = PropTable.parse("[a]: [1]\n[b]: [TRUE]\n[c]: [yes]\n[d]: [0]\n[e]: []")
        assertEquals(listOf(true, true, false, false, false, false), listOf("a", "b", "c", "d", "e", "none").map(props::bool))
    }
}
