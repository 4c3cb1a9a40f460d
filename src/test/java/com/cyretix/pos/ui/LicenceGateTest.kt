/*
 * Moves the stored install date 30 days back, renders Root and checks that the licence screen
 * locks the program.
 */
package com.cyretix.pos.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test

/** An expired trial locks the program on the licence screen: no login, only activation or a backup. */
@OptIn(ExperimentalTestApi::class)
class LicenceGateTest {
    @Test fun expiredTrialIsLocked() = runComposeUiTest {
        TestShop.start().setSetting("install_at", (System.currentTimeMillis() - 30L * 86_400_000).toString())
        setContent { Root() }
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Masa trial 7 hari sudah habis").fetchSemanticsNodes().isNotEmpty() }
        // single() fails unless exactly one backup button is shown.
        onAllNodesWithText("Simpan backup data").fetchSemanticsNodes().single()
        assertFalse(App.license!!.usable)
        // Neither the PIN pad nor a continue-trial choice may appear.
        assert(onAllNodesWithText("Masukkan PIN").fetchSemanticsNodes().isEmpty())
        assert(onAllNodesWithText("Lanjut pakai trial").fetchSemanticsNodes().isEmpty())
    }
}
