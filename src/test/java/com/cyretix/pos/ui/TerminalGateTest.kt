/*
 * Points TERMINAL-mode prefs at a loopback port where nothing listens. It then checks that Root
 * stays on the offline screen with retry and standalone choices and never reaches a licence or a
 * PIN login.
 */
package com.cyretix.pos.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.desktop.DesktopPlatform
import java.net.ServerSocket
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

/** A terminal whose server can't be reached gets no licence and no login: it offers retry / standalone. */
@OptIn(ExperimentalTestApi::class)
class TerminalGateTest {
    @Test fun unreachableServerShowsTerminalOffline() = runComposeUiTest {
        // Binds a free port and closes it at once, so connecting there fails.
        val port = ServerSocket(0).use { it.localPort }
        TestShop.home
        DesktopPlatform().prefs("rypos_net").run {
            putString("mode", "TERMINAL"); putString("host", "127.0.0.1"); putLong("port", port.toLong())
        }
        // The prefs are written before TestShop.start so the program starts as a terminal.
        TestShop.start()
        setContent { Root() }
        val offline = { onAllNodesWithText("Belum tersambung ke Server").fetchSemanticsNodes().isNotEmpty() }
        waitUntil(timeoutMillis = 20_000) { offline() }
        onNodeWithText("Pakai mode Mandiri").assertExists()
        onNodeWithText("Coba lagi").performClick()
        // Retrying against the same dead port lands back on the offline screen.
        waitUntil(timeoutMillis = 20_000) { offline() }
        // No licence is loaded while the server cannot be reached.
        assertNull(App.license)
        assert(onAllNodesWithText("Masukkan PIN").fetchSemanticsNodes().isEmpty())
    }
}
