/*
 * Tests the licence repository against three servers: the VendorServer process, a closed port, and
 * an in-process HttpServer that answers 409. Each test sets the API base and seeds the stored
 * grant through preferences. It then checks the resulting LicenceState and whether the token
 * survives. CleanState starts each test with empty preferences and the API base on a closed port.
 */
package ae.mimeren.ivi.data

import ae.mimeren.ivi.CleanState
import ae.mimeren.ivi.DolphinApp
import ae.mimeren.ivi.VendorServer
import ae.mimeren.ivi.app
import ae.mimeren.ivi.data.licence.DeviceIdentity
import ae.mimeren.ivi.data.licence.LicenceState
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LicenceTest {
    @get:Rule
    val clean = CleanState()

    private val licences get() = DolphinApp.container(app).licences
    private val prefs get() = DolphinApp.container(app).preferences
    /**
     * Read again on each access, so it shows the DataStore after the call under test.
     */
    private val token get() = runBlocking { prefs.licenceToken.first() }

    @Test
    fun refusedActivationIsAnErrorWithTheServersDetail() {
        VendorServer.use()
        // activate returns the refusal as an Error state carrying the server's detail, not an
        // exception.
        assertEquals(
            LicenceState.Error("Request refused by the licence server stand-in"),
            runBlocking { licences.activate("ABCD") },
        )
    }

    @Test
    fun profileAndUpdateComeFromTheServer() {
        VendorServer.use()
        val profile = runBlocking { licences.profile() }
        assertEquals(
            listOf("offline-maps" to "com.example.offlinemaps", "podcast-player" to "com.example.podcasts"),
            profile?.apkLounge?.map { it.id to it.packageName },
        )
        val update = runBlocking { licences.checkUpdate() }
        assertEquals(3 to "2.1.0", update?.let { it.versionCode to it.versionName })
    }

    @Test
    fun unreachableServerGivesNoProfile() {
        // Port 0 picks a free port; closing the socket at once leaves nothing listening there.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        runBlocking { prefs.setApiBase("http://127.0.0.1:$closed") }
        // A failed connection gives null rather than throwing.
        assertNull(runBlocking { licences.profile() })
    }

    @Test
    fun expiredGrantRefusedOnRefreshIsClearedAndUnlicensed() {
        VendorServer.use()
        // Expiry 1 is one second after the epoch, long past; the refresh is refused, so the state
        // is Unlicensed and the token is cleared.
        runBlocking { prefs.storeGrant("t", 1L, DeviceIdentity.of(app).fingerprintHash) }
        assertEquals(LicenceState.Unlicensed, runBlocking { licences.currentState() })
        assertNull(token)
    }

    @Test
    fun driftedIdentityAnsweredWithConflictNeedsRebind() {
        // Port 0 gives a free port; every path answers 409 with a JSON detail.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val body = """{"detail":"bound elsewhere"}""".toByteArray()
            ex.sendResponseHeaders(409, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            runBlocking {
                prefs.setApiBase("http://127.0.0.1:${server.address.port}")
                // An unexpired grant bound to a fingerprint other than this device's.
                prefs.storeGrant("t", System.currentTimeMillis() / 1000 + 3600, "other-fingerprint")
            }
            // The 409 yields RebindRequired with the app's own message rather than the server
            // detail, and the stored token is kept.
            assertEquals(LicenceState.RebindRequired("Device identity changed; re-activate"), runBlocking { licences.currentState() })
            assertEquals("t", token)
        } finally {
            // Stops the server at once, even when an assertion fails, freeing the port.
            server.stop(0)
        }
    }
}
