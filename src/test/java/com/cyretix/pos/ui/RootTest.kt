/*
 * Drives Root() from the PIN pad into the home shell. The tests cover the owner login, a wrong
 * PIN, clocking in and out, the kitchen user's limited sections, and the module grid's navigation
 * and logout. Before each test the shop is restarted and logged out, so every test begins at the
 * PIN screen. The pin helper renders Root, waits for the pad, taps each digit button by its label
 * and then the given action button.
 */
package com.cyretix.pos.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The program's start: licence check → PIN login → home shell, through Root(). */
@OptIn(ExperimentalTestApi::class)
class RootTest {
    @BeforeEach fun fresh() { TestShop.start(); App.logout() }

    /**
     * True once at least one node shows exactly this text.
     */
    private fun ComposeUiTest.has(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to 20 s, since the screen may update after background work.
     */
    private fun ComposeUiTest.waitFor(text: String) = waitUntil(timeoutMillis = 20_000) { has(text) }

    private fun ComposeUiTest.pin(p: String, button: String = "Masuk") {
        setContent { Root() }
        waitFor("Masukkan PIN")
        // Each digit key is a button labelled with the digit itself.
        p.forEach { onNodeWithText("$it").performClick() }
        onNodeWithText(button).performClick()
    }

    @Test fun ownerLogsInToHome() = runComposeUiTest {
        pin("1234")
        waitFor("Beranda")
        assertEquals("Owner", App.user?.name)
        // A fresh test shop's licence is usable, so the owner gets past the gate.
        assertTrue(App.license!!.usable)
    }

    @Test fun wrongPinIsRefused() = runComposeUiTest {
        pin("9999")
        waitFor("PIN salah")
        assertNull(App.user)
    }

    @Test fun pinClocksInAndOut() = runComposeUiTest {
        val kasir = App.repo.userByPin("1111")!!
        // The clock button opens a clock record for the user without logging in.
        pin("1111", "Absen masuk / keluar")
        waitUntil(timeoutMillis = 20_000) { App.repo.openClock(kasir.id) != null }
        assertNull(App.user)
        "1111".forEach { onNodeWithText("$it").performClick() }
        onNodeWithText("Absen masuk / keluar").performClick()
        waitUntil(timeoutMillis = 20_000) { App.repo.openClock(kasir.id) == null }
    }

    @Test fun kitchenSeesOnlyItsSections() = runComposeUiTest {
        pin("3333")
        waitFor("Dapur")
        // PIN 3333 lands on Dapur, without the home or tables sections.
        assertTrue(!has("Beranda") && !has("Meja"))
        onNodeWithText("Menu").performClick()
        waitFor("Keluar")
        // The kitchen user's module grid shows Keluar but none of the management sections.
        assertTrue(listOf("Beranda", "Meja", "Riwayat struk", "Laporan", "Pengaturan").none { has(it) })
    }

    @Test fun moduleGridOpensSectionsAndLogsOut() = runComposeUiTest {
        pin("1234")
        waitFor("Beranda")
        onNodeWithText("Menu").performClick()
        waitFor("Keluar")
        onNodeWithText("Riwayat struk").performClick()
        // Opening a section closes the grid, so Keluar disappears while the section title stays.
        waitUntil(timeoutMillis = 20_000) { !has("Keluar") && has("Riwayat struk") }
        onNodeWithText("Menu").performClick()
        waitFor("Keluar")
        // With no shift open, "Kembali" in Kas & Shift goes back to the module grid.
        onNodeWithText("Kas & Shift").performClick()
        waitFor("Shift kas belum dibuka")
        onNodeWithText("Kembali").performClick()
        waitFor("Keluar")
        onNodeWithText("Keluar").performClick()
        waitFor("Masukkan PIN")
        // Logging out clears the user and returns to the PIN pad.
        assertNull(App.user)
    }
}
