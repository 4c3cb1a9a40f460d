/*
 * Renders the home dashboard over a started test shop holding one open tab and one reservation for
 * now. It waits for the reservation to appear, taps the tab's card and checks that the openOrder
 * callback receives that order's id. A greeting containing "Selamat" must also be on screen.
 */
package com.cyretix.pos.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Reservation
import com.cyretix.pos.ui.screens.HomeSection
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** The dashboard lists today's running orders and reservations; tapping an order opens it. */
@OptIn(ExperimentalTestApi::class)
class HomeSectionTest {
    @Test fun dashboardShowsRunningOrdersAndReservations() = runComposeUiTest {
        val repo = TestShop.start()
        TestShop.login("1234")
        val id = repo.createOrder(OrderType.TAB, null, 1, "Owner", tabName = "Budi")
        repo.saveReservation(Reservation(0, "Andi", "0812", 4, null, "", System.currentTimeMillis(), "", 0, 0))
        var opened = 0L
        setContent { BataTheme { HomeSection(openOrder = { opened = it }, go = {}) } }
        // Waits up to 20 s, since the list need not be filled on the first frame.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Andi").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Tab Budi").performClick()
        assertEquals(id, opened)
        // substring = true because the greeting holds more text than this word.
        onNodeWithText("Selamat", substring = true).assertExists()
    }
}
