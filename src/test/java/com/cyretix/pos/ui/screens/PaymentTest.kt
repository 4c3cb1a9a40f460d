/*
 * Drives the payment screen through split tenders and a member deposit. It then checks the stored
 * payments, the change, the deposit balance and the receipt print. Setup logs in with PIN 1111 and
 * opens a shift. order builds a dine-in order with one Sop Buntut. tender picks a method, taps
 * keypad keys and presses the pay button.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.Customer
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.BataTheme
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class PaymentTest {
    private val repo = TestShop.start().also { TestShop.login("1111"); it.openShift(0, "Kasir") }

    private fun order(table: Int): Long = repo.createOrder(OrderType.DINE_IN, repo.tables()[table], 2, App.staff).also {
        repo.addItem(it, repo.items().first { i -> i.name == "Sop Buntut" }, emptyList(), 1, "", null, App.staff)
    }
    /**
     * sub turns on substring matching for text that sits inside a longer label.
     */
    private fun ComposeUiTest.shows(text: String, sub: Boolean = false) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Keys are tapped in order, so "1", "00", "000" enters 100,000.
     */
    private fun ComposeUiTest.tender(method: String, vararg keys: String) {
        onNodeWithText(method).performScrollTo().performClick()
        keys.forEach { onNodeWithText(it).performClick() }
        onNodeWithText("Bayar").performClick()
    }

    @Test fun cashAndQrisWithChangeThenReceiptPrints() = runComposeUiTest {
        val struk = TestShop.printer("STRUK")
        val id = order(0)
        val total = repo.order(id)!!.total
        setContent { BataTheme { PaymentScreen(id, {}, {}) } }
        shows("QRIS")
        tender("QRIS", "2", "0", "000")
        // After 20,000 paid by QRIS, the screen shows what is left to pay.
        shows(Money.rp(total - 20_000))   // Sisa
        tender("Tunai", "1", "00", "000")
        shows("Lunas")
        // Change is the 100,000 cash minus what was left to pay. This stays positive only while
        // the total is above 20,000 and below 120,000.
        val change = 100_000 - (total - 20_000)
        onNodeWithText(Money.rp(change)).assertExists()
        val pays = repo.payments(id).associate { it.methodName to (it.amount to it.tendered) }
        // amount is what was applied to the bill and tendered is what was handed over; only the
        // cash tender differs here.
        assertEquals(mapOf("QRIS" to (20_000L to 20_000L), "Tunai" to (total - 20_000 to 100_000L)), pays)
        assertEquals(change, repo.order(id)!!.change)
        assertTrue(TestShop.printed(struk, "QRIS") && TestShop.printed(struk, "Kembali"))
    }

    @Test fun depositAboveBalanceIsCappedThenRefused() = runComposeUiTest {
        val silver = repo.memberTypes().first { it.name == "Silver" }
        // The customer starts with no deposit, and the top-up gives a balance of 10,000.
        val cid = repo.saveCustomer(Customer(0, "Rina", "0811", "", "", silver.id, 0, 0, 0, 0))
        repo.topUpDeposit(cid, 10_000, "Transfer", false, App.staff)
        val id = order(1)
        repo.setCustomer(id, repo.customer(cid))
        val total = repo.order(id)!!.total
        setContent { BataTheme { PaymentScreen(id, {}, {}) } }
        shows("deposit Rp 10.000", sub = true)
        // Asks for 50,000 from a balance of only 10,000.
        tender("Deposit Member", "5", "0", "000")
        // Only the 10.000 balance is applied; the balance left for the method is 0.
        shows(Money.rp(total - 10_000))
        shows("Saldo Deposit Member: Rp 0")
        // With the balance at zero, this press records nothing, as the two payments asserted at
        // the end show.
        onNodeWithText("Bayar").performClick()   // refused: nothing left of the balance
        // "Pas" tenders exactly the remaining amount.
        tender("Tunai", "Pas")
        shows("Lunas")
        assertEquals(listOf(10_000L, total - 10_000), repo.payments(id).map { it.amount })
        assertEquals(0L, repo.customer(cid)!!.deposit)
    }
}
