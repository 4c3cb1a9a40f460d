/*
 * Starts a LanServer on its own SQLite file and points the program at it by writing TERMINAL-mode
 * prefs before TestShop.start, so App comes up over RemoteSqlDb. It then logs in, creates an order
 * through App.repo and reads it back from the server's file. Finally it waits for the periodic
 * ping to pick up a changed data version.
 */
package com.cyretix.pos.net

import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Repo
import com.cyretix.pos.desktop.DesktopPlatform
import com.cyretix.pos.desktop.JdbcSqlDb
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** TERMINAL mode from the program's start: App runs over RemoteSqlDb against a LAN server. */
class TerminalTest {
    @Test fun terminalWorksOnTheServersDataAndPings() {
        val db = JdbcSqlDb(File(Files.createTempDirectory("rypos-server").toFile(), "rypos.db"))
        // The server reads this counter on demand, so changing it later tests what the terminal
        // learns by ping.
        val version = AtomicLong(1)
        val lan = LanServer(db, { version.get() }, { ServerConfig("Server", "123456", 6, "Premium", true, 7, false) })
        // Port 0 lets the system pick a free port, which boundPort reports for the prefs.
        lan.start(0)
        TestShop.home
        DesktopPlatform().prefs("rypos_net").run {   // ~/.rypos/prefs/rypos_net.properties, as Pengaturan saves it
            // The pin matches the pair code given in the ServerConfig above.
            putString("mode", "TERMINAL"); putString("host", "127.0.0.1"); putLong("port", lan.boundPort.toLong()); putString("pin", "123456")
        }
        TestShop.start()
        assertEquals(NetMode.TERMINAL, App.netMode)
        TestShop.login("1111")
        val id = App.repo.createOrder(OrderType.TAKEAWAY, null, 1, App.staff)
        // The order written through the terminal carries the logged-in staff name in the server's
        // own file.
        assertEquals(App.staff, Repo(db).order(id)!!.waiter)
        version.set(42)   // only the 2-s ping can fetch it now
        val end = System.currentTimeMillis() + 5000
        // Polls every 100 ms for up to 5 s.
        while (App.remote!!.version.get() != 42L && System.currentTimeMillis() < end) Thread.sleep(100)
        assertEquals(42L, App.remote!!.version.get())
        lan.stop()
    }
}
