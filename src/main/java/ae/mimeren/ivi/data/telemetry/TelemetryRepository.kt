/*
 * Builds diagnostic snapshots of the head unit's SIM, cellular radio, APN slots and cloud
 * connectivity, plus a vehicle and build identity record. Most values come from one system
 * property table read by PropReader.readAll, with TelephonyManager getters, global settings and
 * shell dumpsys or ps output as fallbacks or extra sources. usimSnapshot starts the DNS lookup,
 * radio read and process scan as child coroutines, reads SIM and APN data meanwhile, then passes
 * the host, resolved address and process tags to buildCloudStack to grade each cloud service.
 * Telephony calls are wrapped so that a missing service or a thrown exception becomes null and the
 * next source is tried.
 */
package ae.mimeren.ivi.data.telemetry

import ae.mimeren.ivi.data.model.ApnEntry
import ae.mimeren.ivi.data.model.ApnState
import ae.mimeren.ivi.data.model.CloudService
import ae.mimeren.ivi.data.model.RadioStatus
import ae.mimeren.ivi.data.model.ServiceHealth
import ae.mimeren.ivi.data.model.SimIdentity
import ae.mimeren.ivi.data.model.UsimSnapshot
import ae.mimeren.ivi.data.model.VehicleIdentity
import ae.mimeren.ivi.data.shell.PropReader
import ae.mimeren.ivi.data.shell.PropTable
import ae.mimeren.ivi.data.shell.Shell

import android.content.Context
import android.os.Build
import android.telephony.CellInfo
import android.telephony.TelephonyManager

import java.net.InetAddress

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Gathers SIM, radio, APN and cloud-service state from system props,
 * TelephonyManager and shell dumps.
 */
class TelemetryRepository(private val context: Context) {

    /**
     * A TSP host that resolves to any address in this set is graded Down with a "blackhole" detail
     * rather than Up.
     */
    private val poisonedAddresses = setOf("1.1.1.1", "0.0.0.0", "127.0.0.1")

    /**
     * All child coroutines run inside coroutineScope, so a failure in one cancels the others and
     * the whole snapshot fails instead of returning partial data.
     */
    suspend fun usimSnapshot(): UsimSnapshot = coroutineScope {
        // Read once and shared by every reader below, so all sections of one snapshot come from
        // the same property table.
        val props = PropReader.readAll()

        // The generic host property wins; the APN 3 host is used only when it is absent, and with
        // neither the DNS check is skipped and graded Unknown.
        val tspHost = props["persist.service.host.name"]
            ?: props["persist.service.apn3.host.name"]

        // DNS lookup, radio state and cloud processes are gathered concurrently.
        val dnsDeferred = async(Dispatchers.IO) { tspHost?.let { resolve(it) } }
        // Without a dispatcher argument these two inherit the caller's context, while the DNS
        // lookup is moved to IO because InetAddress blocks.
        val radioDeferred = async { readRadio(props) }
        val processDeferred = async { readCloudProcesses() }

        // readSim and readApns run on the calling coroutine while the async jobs proceed; the
        // awaits are interleaved only because nothing below depends on their order.
        val sim = readSim(props)
        val radio = radioDeferred.await()
        val apns = readApns(props)
        val resolved = dnsDeferred.await()
        val processes = processDeferred.await()
        val services = buildCloudStack(props, resolved, tspHost, processes)

        // capturedAtMillis is taken after every await, so it marks when gathering finished, not
        // when it started.
        UsimSnapshot(
            sim = sim,
            radio = radio,
            apns = apns,
            cloud = services,
            vin = props["persist.sys.cloud.last_vin"],
            tspHost = tspHost,
            capturedAtMillis = System.currentTimeMillis(),
            propCount = props.size,
        )
    }

    private fun readSim(props: PropTable): SimIdentity {
        val tm = telephony(context)

        // SIM operator property first, then the registered network's operator, then the
        // TelephonyManager value.
        val mccMnc = props["gsm.sim.operator.numeric"]
            ?: props["gsm.operator.numeric"]
            ?: tm?.safe { simOperator }

        // A blank name from TelephonyManager is skipped so that the CarrierNames lookup by MCC+MNC
        // can still supply a label.
        val carrier = props["gsm.sim.operator.alpha"]
            ?: tm?.safe { simOperatorName }?.takeIf { it.isNotBlank() }
            ?: mccMnc?.let { CarrierNames[it] }

        // Property text is passed through as is; only the TelephonyManager fallback is mapped by
        // simStateName.
        val simState = props["gsm.sim.state"]
            ?: tm?.let { simStateName(it.simState) }
            ?: "UNKNOWN"

        val iccid = props["ril.csim.iccid"] ?: props["persist.radio.iccid"]
        val imsi = props["ril.imsi"]

        // For "42402" this gives mcc "424" and mnc "02"; a two-character value such as "46" gives
        // null for both, since take(3) is too short and drop(3) is empty.
        val mcc = mccMnc?.take(3)?.takeIf { it.length == 3 }
        val mnc = mccMnc?.drop(3)?.takeIf { it.isNotEmpty() }

        return SimIdentity(
            simState = simState,
            iccid = iccid,
            imsi = imsi,
            carrier = carrier,
            mcc = mcc,
            mnc = mnc,
            lineNumber = readLineNumber(props, tm),
            imei = props["ril.imei"] ?: tm?.safe { imei },
            baseband = props["gsm.version.baseband"] ?: Build.getRadioVersion(),
        )
    }

    /**
     * A blank line1Number falls through to the two msisdn properties instead of being returned.
     */
    private fun readLineNumber(props: PropTable, tm: TelephonyManager?): String? {
        // Prefer the number reported by the SIM, then fall back to the props.
        tm?.safe { line1Number }?.let { if (it.isNotBlank()) return it }
        return props["persist.sys.csim.msisdn"] ?: props["ril.csim.msisdn"]
    }

    /**
     * Maps TelephonyManager SIM state codes to labels; READY is reported as "LOADED", and any code
     * not listed, including newer states, becomes "UNKNOWN".
     */
    private fun simStateName(state: Int): String = when (state) {
        TelephonyManager.SIM_STATE_READY -> "LOADED"
        TelephonyManager.SIM_STATE_ABSENT -> "ABSENT"
        TelephonyManager.SIM_STATE_PIN_REQUIRED -> "PIN_REQUIRED"
        TelephonyManager.SIM_STATE_PUK_REQUIRED -> "PUK_REQUIRED"
        TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "NETWORK_LOCKED"
        TelephonyManager.SIM_STATE_NOT_READY -> "NOT_READY"
        TelephonyManager.SIM_STATE_CARD_IO_ERROR -> "IO_ERROR"
        else -> "UNKNOWN"
    }

    /**
     * Argument order must follow the RadioStatus constructor, since every value is passed by
     * position.
     */
    internal suspend fun readRadio(props: PropTable): RadioStatus {
        val tm = telephony(context)
        // The first RadioStatus argument is true exactly when this property is present.
        val numeric = props["gsm.operator.numeric"]
        val (level, dbm) = readSignal(tm)

        val resolvedPlmn = props["gsm.operator.alpha"]
            ?: numeric?.let { CarrierNames[it] }

        val roaming = props.bool("gsm.operator.isroaming")
        // Data roaming counts as on only for an explicit "1", while mobile data counts as on
        // unless the setting is exactly "0", so a missing mobile_data setting reads as enabled.
        val dataRoaming = PropReader.setting("global", "data_roaming") == "1"
        val mobileData = PropReader.setting("global", "mobile_data") != "0"
        val network = readNetworkType(props, tm)
        val reject = props["persist.radio.cause"]

        return RadioStatus(
            numeric != null,
            numeric,
            resolvedPlmn,
            roaming,
            dataRoaming,
            mobileData,
            network,
            level,
            dbm,
            reject,
            readVisibleCells(),
        )
    }

    /**
     * Returns a signal level and dBm pair, or -1 with null dBm when neither source yields a
     * reading.
     */
    private suspend fun readSignal(tm: TelephonyManager?): Pair<Int, Int?> {
        // Use the first cell's strength when available, otherwise the RSRP
        // from the telephony registry dump.
        tm?.safe { signalStrength }?.cellSignalStrengths?.firstOrNull()?.let {
            // CellInfo.UNAVAILABLE marks a cell with no dBm value, which sends the code to the
            // shell fallback.
            if (it.dbm != CellInfo.UNAVAILABLE) return it.level to it.dbm
        }
        // Only the first rsrp= match is kept, and the regex then takes its signed integer.
        val rsrp = Shell.run(
            "dumpsys telephony.registry 2>/dev/null | grep -oE 'rsrp=-?[0-9]+' | head -1"
        ).stdout.let { Regex("-?\\d+").find(it)?.value?.toIntOrNull() }
        if (rsrp == null) return -1 to null
        // Thresholds step every 10 dB; for example rsrp -100 fails -85 and -95 but passes -105,
        // giving level 2, while -120 gives 0.
        val level = when {
            rsrp >= -85 -> 4
            rsrp >= -95 -> 3
            rsrp >= -105 -> 2
            rsrp >= -115 -> 1
            else -> 0
        }
        return level to rsrp
    }

    private fun readNetworkType(props: PropTable, tm: TelephonyManager?): String {
        // The property can hold a comma-separated list; only the part before the first comma is
        // kept, so "LTE,Unknown" yields "LTE".
        props["gsm.network.type"]?.let {
            return it.substringBefore(',')
        }
        // Reached only when the property is absent; type codes not listed below are reported as
        // "LTE".
        tm?.safe { dataNetworkType }?.let { type ->
            return when (type) {
                TelephonyManager.NETWORK_TYPE_UNKNOWN -> "--"
                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                TelephonyManager.NETWORK_TYPE_LTE -> "LTE"
                TelephonyManager.NETWORK_TYPE_UMTS,
                TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_HSPA,
                TelephonyManager.NETWORK_TYPE_HSDPA,
                TelephonyManager.NETWORK_TYPE_HSUPA,
                TelephonyManager.NETWORK_TYPE_EVDO_0,
                TelephonyManager.NETWORK_TYPE_EVDO_A,
                TelephonyManager.NETWORK_TYPE_EVDO_B -> "3G"
                TelephonyManager.NETWORK_TYPE_GPRS,
                TelephonyManager.NETWORK_TYPE_EDGE,
                TelephonyManager.NETWORK_TYPE_CDMA,
                TelephonyManager.NETWORK_TYPE_1xRTT -> "2G"
                else -> "LTE"
            }
        }
        // Both sources missing or failing gives the same "--" as NETWORK_TYPE_UNKNOWN.
        return "--"
    }

    /** Distinct MCC+MNC pairs of the cells listed in the telephony registry dump. */
    private suspend fun readVisibleCells(): List<String> {
        // The shell pipeline sorts, removes duplicates and keeps at most four lines, so no more
        // than four cells are returned.
        val dump = Shell.run(
            "dumpsys telephony.registry 2>/dev/null | grep -oE 'mMcc=[0-9]+ mMnc=[0-9]+' | sort -u | head -4"
        ).stdout
        // The MNC is left-padded to two digits, so "mMcc=424 mMnc=2" becomes "42402"; distinct
        // then merges entries that padding made equal.
        return Regex("mMcc=(\\d+) mMnc=(\\d+)").findAll(dump)
            .map { "${it.groupValues[1]}${it.groupValues[2].padStart(2, '0')}" }
            .distinct()
            .toList()
    }

    /**
     * Always returns three entries for slots 1 to 3; getValue would throw for a slot missing from
     * ApnRoles.
     */
    private fun readApns(props: PropTable): List<ApnEntry> = (1..3).map { idx ->
        val prefix = "net.lte.apn$idx"
        val roles = ApnRoles.getValue(idx)
        val autoState = ApnState.parse(props["$prefix.state"])
        val realState = ApnState.parse(props["$prefix.real_state"])
        // The IPv4 property is preferred and the v6 one is used only when it is absent.
        val ip = props["$prefix.ip"] ?: props["$prefix.v6.ip"]
        val gw = props["$prefix.gateway"]
        val dev = props["$prefix.ifname"]
        // Each slot's ping target comes from a different property: slot 2 its own, slot 3 the APN
        // 3 host, slot 1 the generic TSP host.
        val ping = when (idx) {
            2 -> props["persist.radio.byd.ping_apn2_ip1"]
            3 -> props["persist.service.apn3.host.name"]
            else -> props["persist.service.host.name"]
        }
        // Only the exact string "1" marks a slot disabled; a missing property means enabled.
        val disabled = props["persist.radio.net.lte.apn$idx.disable"] == "1"
        ApnEntry(idx, roles.first, roles.second, autoState, realState, ip, gw, dev, ping, disabled)
    }

    /** Cloud-related processes and services seen in `ps` and the activity service dump. */
    internal suspend fun readCloudProcesses(): Set<String> {
        val ps = Shell.run("ps -A 2>/dev/null").stdout.lowercase()
        val services = Shell.run(
            "dumpsys activity services 2>/dev/null | grep -oiE '(autoiot|cloud|tsp|mqtt)[a-z]*service' | sort -u"
        ).stdout.lowercase()
        return buildSet {
            if (ps.contains("autoiot") || services.contains("autoiot")) add("autoiot")
            if (ps.contains("mqtt") || services.contains("mqtt")) add("mqtt")
            // "someip" is looked for only in the process list and "cloud" only in the service
            // dump, while "autoiot" and "mqtt" accept either.
            if (ps.contains("someip")) add("someip")
            if (services.contains("cloud")) add("cloud")
        }
    }

    /**
     * Returns six services in a fixed order; the DNS entry depends on the host and lookup, the
     * rest on the two property flags and the process tags.
     */
    private fun buildCloudStack(
        props: PropTable,
        resolved: String?,
        tspHost: String?,
        processes: Set<String>,
    ): List<CloudService> {
        // tokenFresh feeds three of the services below: the token row and, together with process
        // tags, the MQTT and CloudCtrl rows.
        val tokenFresh = props.bool("persist.sys.cloud.token_flag")
        val auth = props.bool("persist.sys.cloud.app_reg_status")

        return listOf(
            CloudService(
                id = "dns",
                name = "TSP DNS",
                nameNative = "دي إن إس",
                health = when {
                    // No configured host is Unknown rather than Down, because no lookup was
                    // attempted.
                    tspHost == null -> ServiceHealth.Unknown
                    resolved == null -> ServiceHealth.Down
                    resolved in poisonedAddresses -> ServiceHealth.Down
                    else -> ServiceHealth.Up
                },
                detail = when {
                    tspHost == null -> "no host configured"
                    resolved == null -> "no answer"
                    resolved in poisonedAddresses -> "$resolved (blackhole)"
                    else -> resolved
                },
            ),
            CloudService(
                id = "registration",
                name = "TSP Registration",
                nameNative = "التسجيل",
                health = if (auth) ServiceHealth.Up else ServiceHealth.Down,
                detail = "app_reg_status=${props.get("persist.sys.cloud.app_reg_status", "0")}",
            ),
            CloudService(
                id = "token",
                name = "Cloud Token",
                nameNative = "رمز السحابة",
                health = if (tokenFresh) ServiceHealth.Up else ServiceHealth.Down,
                detail = if (tokenFresh) "issued" else "cloudToken.dat missing",
            ),
            CloudService(
                id = "mqtt",
                name = "MQTT Session",
                nameNative = "جلسة الربط",
                health = when {
                    // MQTT is Up only with both a token and a running mqtt process; a token alone
                    // gives Degraded, and no token gives Down whatever processes run.
                    tokenFresh && "mqtt" in processes -> ServiceHealth.Up
                    tokenFresh -> ServiceHealth.Degraded
                    else -> ServiceHealth.Down
                },
                detail = if (tokenFresh) "keyed" else "empty security key",
            ),
            CloudService(
                id = "cloudctrl",
                name = "CloudCtrl",
                nameNative = "التحكم السحابي",
                health = when {
                    "autoiot" in processes && tokenFresh -> ServiceHealth.Up
                    "autoiot" in processes -> ServiceHealth.Degraded
                    else -> ServiceHealth.Unknown
                },
                detail = if ("autoiot" in processes) "AutoiotService up" else "not observed",
            ),
            CloudService(
                id = "someip",
                name = "SOME/IP Bus",
                nameNative = "ناقل المركبة",
                health = if ("someip" in processes) ServiceHealth.Up else ServiceHealth.Unknown,
                detail = if ("someip" in processes) "transport up" else "not observed",
            ),
        )
    }

    /** Resolves [host] to its address, or null when the lookup fails. */
    internal fun resolve(host: String): String? = try {
        // getByName returns a single address, so only one answer is ever compared with
        // poisonedAddresses.
        InetAddress.getByName(host).hostAddress
    } catch (t: Throwable) {
        // Any failure, including an unknown host, is folded into null, which buildCloudStack
        // reports as "no answer".
        null
    }

    /**
     * Runs on the IO dispatcher because readAll may block; each property falls back to the
     * matching Build field, and the SDK level falls back when the property is missing or not an
     * integer.
     */
    suspend fun vehicleIdentity(): VehicleIdentity = withContext(Dispatchers.IO) {
        val props = PropReader.readAll()
        VehicleIdentity(
            model = props.get("ro.product.model", Build.MODEL),
            manufacturer = props.get("ro.product.manufacturer", Build.MANUFACTURER),
            brand = props.get("ro.product.brand", Build.BRAND),
            device = props.get("ro.product.device", Build.DEVICE),
            androidRelease = props.get("ro.build.version.release", Build.VERSION.RELEASE),
            sdkInt = props.int("ro.build.version.sdk") ?: Build.VERSION.SDK_INT,
            buildFingerprint = props.get("ro.build.fingerprint", Build.FINGERPRINT),
            buildDate = props["ro.product.build.date"],
            securityPatch = props["ro.build.version.security_patch"],
            vin = props["persist.sys.cloud.last_vin"],
            board = props["ro.product.board"],
        )
    }

    /**
     * Null when the service is absent, is not a TelephonyManager, or the lookup throws, so every
     * caller must accept a null manager.
     */
    private fun telephony(context: Context): TelephonyManager? = try {
        context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    } catch (t: Throwable) {
        null
    }

    /**
     * Any exception from the getter, for example a SecurityException when a permission is missing,
     * turns into null so the caller's next fallback applies.
     */
    private fun <T> TelephonyManager.safe(block: TelephonyManager.() -> T?): T? =
        try {
            block()
        } catch (t: Throwable) {
            null
        }

    /**
     * ApnRoles must cover every slot readApns iterates over, and CarrierNames is looked up by the
     * five-digit MCC+MNC string; a missing key just yields no name.
     */
    private companion object {

        /** English and Arabic labels for APN slots 1 to 3. */
        val ApnRoles: Map<Int, Pair<String, String>> = mapOf(
            1 to ("Internet" to "الإنترنت"),
            2 to ("Telematics" to "الاتصال بالمركبة"),
            3 to ("TSP Control" to "قناة التحكم"),
        )

        /** Carrier names keyed by MCC+MNC. */
        val CarrierNames = mapOf(
            "46000" to "China Mobile",
            "46001" to "China Unicom",
            "46002" to "China Mobile",
            "46003" to "China Telecom",
            "46007" to "China Mobile",
            "46011" to "China Telecom",
            "42402" to "Etisalat",
            "42403" to "du",
            "42405" to "Virgin Mobile UAE",
        )
    }
}
