/*
 * Runs the licence check against the trial start stored in the install_at setting. A fresh start
 * is usable, a start eight days back is not, and clearing the setting does not reset the trial.
 * With the trial expired, the LAN server that App starts refuses a terminal's connect with a
 * message beginning "Lisensi".
 */
package com.cyretix.pos.license

import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.net.Net
import com.cyretix.pos.net.NetException
import com.cyretix.pos.net.Protocol
import com.cyretix.pos.net.RemoteSqlDb
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class LicensingTest {
    @Test fun expiredTrialIsNotUsableAndTheServerRefusesTerminals() {
        val repo = TestShop.start()
        assertTrue(Licensing.check().usable)
        // Moving the start back 8 × 86,400,000 ms puts it one day past the 7-day trial.
        repo.setSetting("install_at", (System.currentTimeMillis() - 8 * 86_400_000L).toString())
        assertFalse(Licensing.check().usable)
        repo.setSetting("install_at", "")   // wiping the DB's trace doesn't restart the trial: prefs keep it
        val st = Licensing.check()
        assertFalse(st.usable)
        // An expired trial reports 0 days left.
        assertEquals(0, st.daysLeft)
        App.startServer()
        // The terminal offers the server's own pair code, so the refusal comes from the licence,
        // not from pairing.
        val e = assertFailsWith<NetException> { RemoteSqlDb("127.0.0.1", Protocol.PORT, Net.pairCode(), "T1", "T").connect() }
        assertTrue(e.message!!.startsWith("Lisensi"))
        App.stopServer()
    }
}
