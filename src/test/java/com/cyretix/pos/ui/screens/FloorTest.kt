/*
 * Drives FloorSection for tables, take-away, tab, delivery and unpaid orders, collecting in opened
 * every order id passed to its open callback. Results are read back through Repo. shows() waits up
 * to 20 s for a text, since the screen may catch up with Repo changes later.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.BataTheme
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class FloorTest {
    /**
     * JUnit builds a new instance for each test method by default, so each test starts its own
     * shop with the 1111 user logged in.
     */
    private val repo = TestShop.start().also { TestShop.login("1111") }
    /**
     * Ids arrive here in the order the callback fires.
     */
    private val opened = mutableListOf<Long>()

    private fun ComposeUiTest.shows(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun freeTableSeatsGuestsThenShowsOccupiedWithTotal() = runComposeUiTest {
        setContent { BataTheme { FloorSection(Section.TABLES) { opened += it } } }
        shows("Indoor")
        // Picks the Indoor area so its tables are shown.
        onNodeWithText("Indoor").performClick()
        shows("1")
        onNodeWithText("1").performClick()
        onAllNodesWithText("4").onLast().performClick()   // the guest choice in the dialog
        onNodeWithText("Buka order").performClick()
        waitUntil(timeoutMillis = 20_000) { opened.isNotEmpty() }
        val o = repo.order(opened[0])!!
        // The seated order is dine-in at table 1 for 4 guests.
        assertEquals(listOf("DINE_IN", "1", "4"), listOf(o.type.name, o.tableName, o.guests.toString()))
        repo.addItem(o.id, repo.items().first(), emptyList(), 2, "", null, App.staff)
        // An item added outside the screen must show up as the card's total, formatted by
        // Money.rp.
        shows(Money.rp(repo.order(o.id)!!.total))
        onNodeWithText("4 tamu", substring = true).assertExists()
    }

    @Test fun takeAwayAndTabOrdersAreCreatedByName() = runComposeUiTest {
        // Held in Compose state, so changing it below recomposes the same content into the tab
        // section.
        var section by mutableStateOf(Section.TAKEAWAY)
        setContent { BataTheme { FloorSection(section) { opened += it } } }
        onNodeWithText("Nama tamu").performTextInput("Andi")
        onNodeWithText("Order baru").performClick()
        shows("Take away Andi")
        section = Section.TAB
        onNodeWithText("Nama tab").performTextInput("Bar 7")
        onNodeWithText("Order baru").performClick()
        shows("Tab Bar 7")
        // The take-away name is stored as customerName and the tab name as tabName.
        assertEquals(listOf("Andi", "Bar 7"), listOf(repo.order(opened[0])!!.customerName, repo.order(opened[1])!!.tabName))
    }

    @Test fun newDeliveryMovesFromBaruToSampai() = runComposeUiTest {
        setContent { BataTheme { FloorSection(Section.DELIVERY) { opened += it } } }
        onNodeWithText("Delivery baru").performClick()
        onNodeWithText("Telepon").performTextInput("0812345678")
        onNodeWithText("Nama").performTextInput("Budi")
        onNodeWithText("Alamat").performTextInput("Jl. Mawar 5")
        onNodeWithText("Buat").performClick()
        waitUntil(timeoutMillis = 20_000) { opened.isNotEmpty() }
        val o = repo.order(opened[0])!!
        // The delivery fee came out as 10000 without one being entered.
        assertEquals(listOf("Budi", "Jl. Mawar 5", "10000"), listOf(o.customerName, o.address, o.deliveryFee.toString()))
        // Creating the delivery also saved Budi as a customer under that phone.
        assertEquals("Budi", repo.customerByPhone("0812345678")?.name)
        shows("Baru")
        // Each button names the next status; the first click sets deliveryStatus to 1 and the last
        // sets it to 3.
        for ((i, next) in listOf("Dimasak", "Diantar", "Sampai").withIndex()) {
            shows("→ $next")
            onNodeWithText("→ $next").performClick()
            waitUntil(timeoutMillis = 20_000) { repo.order(o.id)!!.deliveryStatus == i + 1 }
        }
    }

    @Test fun unpaidOrderBillPrintsAndOrderIsVoided() = runComposeUiTest {
        val out = TestShop.printer()
        val id = repo.createOrder(OrderType.TAB, null, 1, App.staff, "Biliar")
        repo.addItem(id, repo.items().first(), emptyList(), 1, "", null, App.staff)
        setContent { BataTheme { FloorSection(Section.UNPAID) { opened += it } } }
        shows("Tab Biliar")
        // Matches only nodes inside the Tab Biliar card, so its buttons are not mixed up with
        // same-labelled ones on other cards.
        val card = hasAnyAncestor(hasText("Tab Biliar"))
        onNode(hasText("Cetak tagihan") and card).performClick()
        // The unpaid order's bill prints with a TAGIHAN heading.
        assertTrue(TestShop.printed(out, "TAGIHAN"))
        onNode(hasText("Batalkan") and card).performClick()
        // The chosen preset reason is stored as the order's voidReason.
        onNodeWithText("Salah input").performClick()
        onNodeWithText("Batalkan order").performClick()
        waitUntil(timeoutMillis = 20_000) { repo.order(id)!!.status == "VOID" }
        assertEquals("Salah input", repo.order(id)!!.voidReason)
    }
}
