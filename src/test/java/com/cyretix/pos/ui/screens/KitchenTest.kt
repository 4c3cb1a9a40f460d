/*
 * Checks the kitchen screen in its two views: finishing one line at a time, and finishing a whole
 * ticket at once. Each result is confirmed by the item statuses in the repository. Orders are
 * built and sent through the repository by the local send helper, so the screen has to pick up
 * tickets sent after it was mounted.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.ui.BataTheme
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class KitchenTest {
    @Test
    fun sentTicketShowsAndLeavesWhenDone() = runComposeUiTest {
        val repo = TestShop.start()
        TestShop.login("3333")
        val menu = repo.items()
        // Creates a dine-in order at the given table index with the first n menu items, one of
        // each, sends it to the kitchen and returns the order id.
        fun send(table: Int, n: Int): Long {
            val id = repo.createOrder(OrderType.DINE_IN, repo.tables()[table], 2, "Pelayan")
            menu.take(n).forEach { repo.addItem(id, it, emptyList(), 1, "", null, "Pelayan") }
            runBlocking { sendKitchenOrder(repo, id) }
            return id
        }
        val a = send(0, 2)
        setContent { BataTheme { KitchenSection() } }
        onNodeWithText(repo.order(a)!!.title).assertExists()
        // Per item: a tap marks one item done, "Semua siap" the rest.
        onNodeWithText("Per item").performClick()
        onNodeWithText("1×  ${menu[0].name}").performClick()
        // Only the tapped line moves to status 2; the other line stays at 1.
        waitUntil(timeoutMillis = 20_000) { repo.orderItems(a).map { it.status } == listOf(2, 1) }
        onNodeWithText("Semua siap").performClick()
        // Waits for the empty-kitchen message, which can only appear once the remaining line is
        // finished too.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Tidak ada pesanan di dapur").fetchSemanticsNodes().isNotEmpty() }
        // Ticket view: SELESAI finishes the whole ticket.
        val b = send(1, 1)
        onNodeWithText("Tiket").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("✓ SELESAI & SAJIKAN").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("✓ SELESAI & SAJIKAN").performClick()
        waitUntil(timeoutMillis = 20_000) { repo.kitchenQueue().isEmpty() }
        // Finishing the ticket sets its single line to status 2 and empties the queue.
        assertEquals(listOf(2), repo.orderItems(b).map { it.status })
    }
}
