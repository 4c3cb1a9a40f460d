/*
 * Checks the money side of Repo against a freshly seeded SQLite shop. It covers a cash sale inside
 * a shift, drawer cash moves and expenses feeding the shift summary and close, and member deposit
 * and point tenders that a void gives back. It also checks the kitchen queue order. Each test gets
 * its own temp directory, so the lazy repo always starts from the same seed data.
 */
package com.cyretix.pos.data

import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PaymentTest {
    @TempDir lateinit var dir: File
    private val repo by lazy { openRepo(dir) }

    @Test fun `cash sale, cash moves and drawer expense make the shift summary and close`() {
        val sid = repo.openShift(100_000, "Kasir")
        val o = repo.newOrder(OrderType.TAKEAWAY, "Nasi Goreng Spesial" to 1)      // 32.000 + 10% tax
        // Tendering 50,000 against a 35,200 amount leaves 14,800 change, and the paid order is
        // stamped with the open shift's id.
        val paid = repo.pay(o, listOf(repo.tender(0, 35_200, 50_000)), "Kasir")
        assertEquals(listOf<Any?>("PAID", 35_200L, 14_800L, sid), listOf(paid.status, paid.paid, paid.change, paid.shiftId))
        repo.addCashMove("IN", 5_000, "Modal tambahan", "Kasir")
        repo.addExpense("Gas & listrik", "Gas", 2_000, "", true, "Kasir")
        assertEquals("Pengeluaran: Gas", repo.cashMoves(sid).last().note)
        // Expected drawer cash is opening 100,000 + cash sales 35,200 + cash in 5,000 − cash out
        // 2,000 = 138,200; the drawer expense is the cash out.
        val s = repo.shiftSummary(repo.currentShift()!!)
        assertEquals(listOf(35_200L, 5_000L, 2_000L, 138_200L, 1L),
            listOf(s.cashSales, s.cashIn, s.cashOut, s.expected, s.orders))
        // Counting 138,000 against 138,200 expected gives a diff of −200, and closing leaves no
        // current shift.
        assertEquals(-200L, repo.closeShift(138_000, "", "Kasir")!!.shift.diff)
        assertNull(repo.currentShift())
        // With no open shift a drawer expense books no cash move.
        assertNull(repo.addExpense("Lain-lain", "Es batu", 1_000, "", true, "Kasir"))
        // The expense is still saved, but flagged as not from the drawer even though true was
        // passed.
        assertEquals(false, repo.expenses(0, Long.MAX_VALUE).first { it.name == "Es batu" }.fromDrawer)
    }

    @Test fun `deposit and points pay and earn, and a void gives them back`() {
        val sid = repo.openShift(0, "Kasir")
        val gold = repo.memberTypes().first { it.name == "Gold" }
        val cid = repo.saveCustomer(Customer(0, "Budi", "0812-3456-7890", "", "", gold.id, 0, 0, 0, 0))
        // The phone is stored with dashes and looked up without them, yet the same customer is
        // found.
        assertEquals(cid, repo.customerByPhone("081234567890")?.id)
        repo.topUpDeposit(cid, 50_000, "Tunai", false, "Kasir")
        repo.adjustPoints(cid, 100, "Bonus", "Kasir")
        val o = repo.newOrder(OrderType.TAKEAWAY, "Nasi Goreng Spesial" to 1)
        repo.setCustomer(o, repo.customer(cid))                       // Gold: 5% member discount
        assertEquals(33_400L, repo.order(o)!!.total)                   // 30.400 + 3.040 → 33.400
        // Tender type 2 draws 20,000 from the deposit, type 3 spends 5,000 in points and type 0
        // takes the remaining 8,400 in cash, summing to 33,400.
        val paid = repo.pay(o, listOf(repo.tender(2, 20_000), repo.tender(3, 5_000), repo.tender(0, 8_400)), "Kasir")
        var c = repo.customer(cid)!!
        // 5.000 in points at 100 each = 50 points; (33.400 - 5.000) / 10.000 = 2 earned
        assertEquals(listOf(30_000L, 52L, 33_400L, 1L, 2L), listOf(c.deposit, c.points, c.totalSpent, c.visits.toLong(), paid.pointsEarned))
        // Voiding gives back the spent deposit and points, takes back the 2 earned points, and
        // undoes the total spent and the visit.
        repo.voidOrder(o, "Salah input", "Owner")
        c = repo.customer(cid)!!
        assertEquals(listOf(50_000L, 100L, 0L, 0L), listOf(c.deposit, c.points, c.totalSpent, c.visits.toLong()))
        val v = repo.order(o)!!
        // refundAmt is the whole 33,400, but only the cash part, 8,400, leaves the drawer as an
        // OUT move.
        assertEquals(listOf<Any?>("VOID", 33_400L, 8_400L), listOf(v.status, v.refundAmt, repo.cashMoves(sid).single { it.kind == "OUT" }.amount))
        // Each change logs the running balance: top-up 50,000, bonus 100, paying 30,000, redeeming
        // 50, earning 52. The void then restores 50,000, adds back 50 to reach 102 and removes the
        // earned 2 to end at 100.
        assertEquals(listOf("DEPOSIT" to 50_000L, "POIN" to 100L, "DEPOSIT" to 30_000L, "POIN" to 50L, "POIN" to 52L,
            "DEPOSIT" to 50_000L, "POIN" to 102L, "POIN" to 100L), repo.memberLogs(cid).sortedBy { it.id }.map { it.kind to it.balance })
    }

    @Test fun `kitchen queue puts the ticket with the oldest fired item first`() {
        // The sleeps keep the timestamps apart so the order is decided by time, not by ties; a is
        // created first but fires its item last.
        val a = repo.newOrder(OrderType.TAB); Thread.sleep(5)
        val b = repo.newOrder(OrderType.TAB, "Tahu Telor" to 1); repo.sendToKitchen(b); Thread.sleep(5)
        repo.addItem(a, repo.menu("Nasi Putih"), emptyList(), 1, "", null, "Kasir"); repo.sendToKitchen(a)
        // b comes first because its item reached the kitchen before a's, even though a was created
        // earlier.
        assertEquals(listOf(b, a), repo.kitchenQueue().map { it.order.id })
        repo.setOrderItemsDone(b)
        // Once b's items are done, b leaves the queue and only a remains.
        assertEquals(listOf(a), repo.kitchenQueue().map { it.order.id })
    }
}
