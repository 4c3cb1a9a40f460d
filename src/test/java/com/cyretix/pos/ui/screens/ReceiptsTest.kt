/*
 * Checks the receipts list on a paid takeaway order. Reprinting marks the print as a reprint.
 * Voiding with a reason sets the order to VOID, records a full refund and books it as cash going
 * out of the open shift. The order is built and paid through the repository; only the reprint and
 * the void go through the screen.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Repo
import com.cyretix.pos.ui.BataTheme
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ReceiptsTest {
    @Test
    fun paidReceiptReprintsAndVoidsWithRefund() = runComposeUiTest {
        val repo = TestShop.start()
        TestShop.login("1234")
        val out = TestShop.printer()
        val shift = repo.openShift(0, "Owner")
        val id = repo.createOrder(OrderType.TAKEAWAY, null, 1, "Owner")
        repo.addItem(id, repo.items()[0], emptyList(), 2, "", null, "Owner")
        repo.recalc(id)
        val total = repo.order(id)!!.total
        // Pays the whole total with the first cash-type method, tendering exactly the total.
        val o = repo.pay(id, listOf(Repo.Tender(repo.paymentMethods().first { it.type == 0 }, total, total)), "Owner")

        setContent { BataTheme { ReceiptsSection() } }
        onNodeWithText(o.number).performClick()
        onNodeWithText("Cetak ulang").performClick()
        assertTrue(TestShop.printed(out, "CETAK ULANG"))
        onNodeWithText("Void / refund").performClick()
        onNodeWithText("Alasan").performTextInput("Salah input")
        onNodeWithText("Batalkan struk").performClick()
        waitUntil(timeoutMillis = 20_000) { repo.order(id)!!.status == "VOID" }
        assertEquals(total, repo.order(id)!!.refundAmt)
        // The refund leaves as an OUT cash move on the shift opened above.
        assertTrue(repo.cashMoves(shift).any { it.kind == "OUT" && it.amount == total })
    }
}
