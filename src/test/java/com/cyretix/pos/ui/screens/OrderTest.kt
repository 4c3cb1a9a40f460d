/*
 * Exercises order taking in two ways. One test uses the order screen for modifiers, line and order
 * discounts, and the send to the kitchen printer. The others call the screen's helper actions
 * without UI to tap items, split, merge and void lines. The repository field logs in with PIN 1234
 * and opens a shift for each test. Each test uses its own table index so the orders stay apart,
 * and results are read back from the repository rather than from the screen.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.Item
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.ui.BataTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class OrderTest {
    /**
     * Opening a shift is part of the setup for each test instance.
     */
    private val repo = TestShop.start().also { TestShop.login("1234"); it.openShift(0, "Owner") }
    /**
     * first takes the earliest match and throws NoSuchElementException when the name is not in the
     * menu.
     */
    private fun item(name: String) = repo.items().first { it.name == name }
    private fun ComposeUiTest.shows(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun tableOrderWithModifiersAndDiscountsGoesToKitchen() = runComposeUiTest {
        // Captures output sent to the printer named DAPUR, so the ticket text can be checked after
        // sending.
        val dapur = TestShop.printer("DAPUR")
        val id = repo.createOrder(OrderType.DINE_IN, repo.tables().first(), 2, App.staff)
        setContent { BataTheme { OrderScreen(id, {}, {}, {}) } }
        shows("Nasi Goreng Spesial")
        onNodeWithText("Nasi Goreng Spesial").performClick()
        // Level Pedas needs one choice before the item can be added.
        shows("Tambah")
        onNodeWithText("Tambah").assertIsNotEnabled()
        onNodeWithText("Pedas").performClick()
        onNodeWithText("Kerupuk +3.000").performClick()
        onNodeWithText("Sambal dipisah").performClick()
        onNodeWithText("Tambah").performClick()
        waitUntil(timeoutMillis = 20_000) { repo.orderItems(id).isNotEmpty() }
        val l = repo.orderItems(id).single()
        // Modifiers are stored in the order they were picked.
        assertEquals(listOf("Pedas", "Kerupuk"), l.mods.map { it.name })
        assertEquals("Sambal dipisah", l.note)

        // Line discount, nominal.
        shows("Pedas, Kerupuk +3.000")
        // The unmerged tree is needed because the modifier text sits inside a merged row node.
        onNodeWithText("Pedas, Kerupuk +3.000", useUnmergedTree = true).performClick()
        onNodeWithText("Diskon (Rp)").performTextInput("5000")
        onNodeWithText("Simpan").performClick()
        waitUntil(timeoutMillis = 20_000) { repo.orderItems(id).single().discAmt == 5000L }
        // Order discount from the saved list.
        onNodeWithText("Diskon").performClick()
        onNodeWithText("Diskon 10%").performClick()
        onNodeWithText("Terapkan").performClick()
        waitUntil(timeoutMillis = 20_000) { repo.order(id)!!.discAmt == 3000L }   // 10% of 35.000 - 5.000

        // The button label carries the count of unsent lines, here one.
        onNodeWithText("Kirim ke dapur (1)").performClick()
        waitUntil(timeoutMillis = 20_000) { repo.orderItems(id).single().status == 1 }
        // The line note reaches the kitchen print.
        assert(TestShop.printed(dapur, "Sambal dipisah"))
    }

    @Test fun soldOutIsRefusedAndModifierItemOpensDialog() = runBlocking {
        val id = repo.createOrder(OrderType.DINE_IN, repo.tables()[1], 2, App.staff)
        val mod = mutableStateOf<Item?>(null); val price = mutableStateOf<Item?>(null)
        val scope = CoroutineScope(Dispatchers.Default)
        // tapItemAction returns the tap handler, which is invoked at once. An item with modifier
        // groups only fills the mod state for the dialog and adds no line.
        tapItemAction(item("Nasi Goreng Spesial"), scope, mod, price, repo, id)()
        assertEquals("Nasi Goreng Spesial", (mod.value as com.cyretix.pos.data.Item).name)
        repo.setSoldOut(item("Nasi Putih").id, true)
        // The sold-out item is refused and adds no line.
        tapItemAction(item("Nasi Putih"), scope, mod, price, repo, id)()
        tapItemAction(item("Air Mineral"), scope, mod, price, repo, id)()
        val end = System.currentTimeMillis() + 5000
        // The add runs on the Default scope, so the loop polls for up to five seconds before
        // asserting.
        while (repo.orderItems(id).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        // Only the plain item got in, which shows that the other two taps added nothing.
        assertEquals(listOf("Air Mineral"), repo.orderItems(id).map { it.name })
    }

    @Test fun splitThenMergeBackAndVoidSentLine() = runBlocking {
        val id = repo.createOrder(OrderType.DINE_IN, repo.tables()[2], 4, App.staff)
        repo.addItem(id, item("Tahu Telor"), emptyList(), 3, "", null, App.staff)
        repo.addItem(id, item("Sop Buntut"), emptyList(), 1, "", null, App.staff)
        val (tahu, sop) = repo.orderItems(id)
        // Moves one of each line to a new order. The original keeps 2 Tahu Telor and no Sop
        // Buntut.
        val split = splitOrderToNewOrder(repo, id, mapOf(tahu.id to 1, sop.id to 1))
        assertEquals(listOf(2, 1), listOf(repo.orderItems(id).single().qty, repo.orderItems(split).first().qty))
        // The split holds one of each line: the 75,000 Sop Buntut and the 25,000 Tahu Telor. The
        // later void, which cuts the subtotal by 75,000, confirms which price belongs to which
        // item.
        assertEquals(75_000L + 25_000L, repo.order(split)!!.subtotal)

        var opened = 0L
        // Merging the split back into the original calls the open callback with the original id
        // and voids the split.
        mergeOrderAndOpen(CoroutineScope(Dispatchers.Default), repo.order(id)!!, { opened = it }, repo, split)
        assertEquals(id, opened)
        assertEquals("VOID", repo.order(split)!!.status)
        // 2 + 1 + 1 = 4, so the original's quantities are back in full.
        assertEquals(4, repo.orderItems(id).sumOf { it.qty })

        // A sent line is kept as void (status 9) with its reason and who voided it.
        sendKitchenOrder(repo, id)
        val before = repo.order(id)!!.subtotal
        removeLineItem(repo, repo.orderItems(id).first { it.name == "Sop Buntut" }, "Salah input")
        val voided = repo.orderItems(id).first { it.name == "Sop Buntut" }
        assertEquals(9 to "Salah input · Owner", voided.status to voided.voidReason)
        // A voided line no longer counts toward the subtotal, which here falls by 75,000.
        assertEquals(before - 75_000L, repo.order(id)!!.subtotal)
    }
}
