/*
 * Opens a shift through the Kas & Shift screen, books cash in and out with recordCashMove, and
 * closes the shift with a counted amount. It then checks the printed shift reports. reports()
 * counts the "LAPORAN SHIFT" headings in the printer output, so the close and the later reprint
 * each add one.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.TestShop
import com.cyretix.pos.ui.BataTheme
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class CashTest {
    @Test
    fun shiftOpensMovesClosesAndReprints() = runComposeUiTest {
        val repo = TestShop.start()
        TestShop.login("1234")
        val out = TestShop.printer()
        // split yields one more part than there are headings, hence the − 1.
        fun reports() = String(out.readBytes(), Charsets.ISO_8859_1).split("LAPORAN SHIFT").size - 1
        setContent { BataTheme { CashSection {} } }
        onNodeWithText("Modal awal di laci").performTextInput("100000")
        onNodeWithText("Buka shift").performClick()
        waitUntil(timeoutMillis = 20_000) { repo.currentShift() != null }
        runBlocking {
            recordCashMove("IN", 50_000, "Receh")
            recordCashMove("OUT", 20_000, "Beli es")
        }
        // Waits for the close button to appear for the open shift.
        waitUntil(timeoutMillis = 20_000) { runCatching { onNodeWithText("Tutup shift").assertExists() }.isSuccess }
        onNodeWithText("Tutup shift").performClick()
        onNodeWithText("Kas dihitung").performTextInput("125000")
        onNodeWithText("Tutup & cetak").performClick()
        // Closing prints a report, so the printer output must exist and hold exactly one.
        waitUntil(timeoutMillis = 20_000) { repo.currentShift() == null && out.exists() && reports() == 1 }
        val sh = repo.shifts().first()
        // Expected is 100,000 opening + 50,000 in − 20,000 out = 130,000; counting 125,000 leaves
        // −5,000.
        assertEquals(130_000, sh.expected)
        assertEquals(-5_000, sh.diff)
        // A past shift opened from the history prints again.
        onNodeWithText("Tutup").performClick()
        // The history row shows the counted 125.000.
        onNodeWithText("Owner / Owner · kas Rp 125.000").performClick()
        onNodeWithText("Cetak ulang").performClick()
        // The reprint adds a second report heading to the same output.
        waitUntil(timeoutMillis = 20_000) { reports() == 2 }
    }
}
