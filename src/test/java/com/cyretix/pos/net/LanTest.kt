/*
 * Starts the shop's LAN server once for the whole class and drives it from RemoteSqlDb terminals
 * on 127.0.0.1. It checks pairing, discovery, and that a Repo over the remote link writes into the
 * server's data. The last test checks that after a commit lost to a dropped link, the same
 * RemoteSqlDb still runs later transactions all or nothing.
 */
package com.cyretix.pos.net

import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Repo
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** SERVER side as App starts it (LanServer on 127.0.0.1), terminals as RemoteSqlDb. */
class LanTest {
    companion object {
        lateinit var server: Repo
        @BeforeAll @JvmStatic fun up() {
            server = TestShop.start()
            // Written before the server starts; the discovery test depends on this setting.
            App.platform.prefs("rypos_net").putString("discovery_host", "127.0.0.1")
            App.startServer()
            assertTrue(App.serverRunning)
        }
        @AfterAll @JvmStatic fun down() = App.stopServer()
    }

    /**
     * Every terminal connects as "T1" named "Kasir 2"; only the pair code varies.
     */
    private fun terminal(pin: String) = RemoteSqlDb("127.0.0.1", Protocol.PORT, pin, "T1", "Kasir 2")

    @Test fun pairedTerminalRingsUpAnOrderTheServerHolds() {
        val t = Repo(terminal(Net.pairCode()))
        val kasir = t.userByPin("1111")!!
        val id = t.createOrder(OrderType.TAKEAWAY, null, 1, kasir.name)
        t.addItem(id, t.items().first(), emptyList(), 3, "", null, kasir.name)
        // The item added through the terminal is read back directly from the server repo.
        assertEquals(3, server.orderItems(id).single().qty)
        t.close()
    }

    @Test fun wrongPairCodeIsRefused() {
        val e = assertFailsWith<NetException> { terminal("000000").connect() }
        assertTrue(e.message!!.startsWith("Kode pairing salah"))
    }

    @Test fun discoveryThroughTheSettingFindsTheServer() {
        // discover() yields (company name, host) pairs.
        assertTrue(server.company().name to "127.0.0.1" in RemoteSqlDb.discover())
    }

    @Test fun failedCommitLeavesLaterTransactionsAtomic() {
        val db = terminal(Net.pairCode())
        // the link drops inside the transaction: the commit reaches a new session, which refuses it
        assertFailsWith<NetException> { db.transaction { db.close() } }
        // error() throws IllegalStateException inside the transaction, so the setting written
        // before it must be rolled back, as the next line checks on the server.
        assertFailsWith<IllegalStateException> { db.transaction { Repo(db).setSetting("tx_probe", "1"); error("batal") } }
        assertEquals("", server.setting("tx_probe"))
        db.close()
    }
}
