/*
 * Checks how sales, voids, purchases and stock counts move ingredient stock. It also checks how
 * the daily report adds up paid orders, voids, payments and expenses. Each test opens its own
 * seeded repo in a temp directory and reads results back through Repo queries.
 */
package com.cyretix.pos.data

import java.io.File
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StockReportTest {
    @TempDir lateinit var dir: File
    private val repo by lazy { openRepo(dir) }

    @Test fun `a sale takes its recipe out of stock and a void puts it back`() {
        val o = repo.newOrder(OrderType.TAKEAWAY, "Nasi Goreng Spesial" to 2)   // 150 gr beras, 1 telur, 20 ml minyak each
        repo.payCash(o)
        // Two portions take 300 gr of rice (25,000 → 24,700), 2 eggs (60 → 58) and 40 ml of oil
        // (10,000 → 9,960).
        assertEquals(listOf(24_700.0, 58.0, 9_960.0), listOf("Beras", "Telur", "Minyak goreng").map { repo.stock(it).stock })
        // A sale books only JUAL stock moves.
        assertEquals(setOf("JUAL"), repo.stockMoves(null, 0, Long.MAX_VALUE).map { it.kind }.toSet())
        repo.voidOrder(o, "Salah input", "Owner")
        // The void puts the full recipe quantities back, returning each stock to its starting
        // value.
        assertEquals(listOf(25_000.0, 60.0, 10_000.0), listOf("Beras", "Telur", "Minyak goreng").map { repo.stock(it).stock })
    }

    @Test fun `a purchase adds stock at weighted cost and a count sets the stock`() {
        val telur = repo.stock("Telur")                                          // 60 pcs at 2.200
        repo.recordPurchase(repo.vendors().first(), listOf(Repo.PurchaseLine(telur, 40.0, 2_500.0)), "", "Owner", false)
        val t = repo.stock("Telur")
        // Cost per unit is weighted by quantity: (60 × 2,200 + 40 × 2,500) / 100 = 232,000 / 100 =
        // 2,320.
        assertEquals(100.0 to 2_320.0, t.stock to t.costPerUnit)
        val p = repo.purchases(0, Long.MAX_VALUE).single()
        // The purchase total is 40 × 2,500 = 100,000.
        assertEquals(100_000L to "BELI", p.total to p.kind)
        repo.stockOpname(mapOf(t.id to 90.0), "Owner")
        repo.stockOpname(mapOf(t.id to 90.0), "Owner")
        assertEquals(90.0, repo.stock("Telur").stock)
        // Only the first count books an OPNAME move, of 90 − 100 = −10; repeating the count at 90
        // books none.
        assertEquals(listOf(-10.0), repo.stockMoves(t.id, 0, Long.MAX_VALUE).filter { it.kind == "OPNAME" }.map { it.qty })
    }

    @Test fun `report sums the day's paid orders, voids, payments and expenses`() {
        repo.payCash(repo.newOrder(OrderType.TAKEAWAY, "Nasi Goreng Spesial" to 1))   // 35.200, cost 11.000
        repo.payCash(repo.newOrder(OrderType.TAKEAWAY, "Ayam Bakar Madu" to 1))       // 38.500, cost 14.000
        repo.voidOrder(repo.newOrder(OrderType.TAKEAWAY, "Tahu Telor" to 1), "Pelanggan batal", "Owner") // 27.500
        repo.addExpense("Sewa", "Sewa", 20_000, "", false, "Owner")
        val (from, to) = Repo.dayRange(System.currentTimeMillis())
        val r = repo.report(from, to)
        // Gross is pre-tax sales 32,000 + 35,000 = 67,000, with 6,700 tax. Gross profit is 67,000
        // − 25,000 cost = 42,000, and net profit is 42,000 − 20,000 expenses = 22,000. The average
        // is 73,700 / 2 = 36,850. The voided order counts only in the void figures.
        assertEquals(listOf(2L, 67_000L, 6_700L, 73_700L, 25_000L, 1L, 27_500L, 20_000L, 42_000L, 22_000L, 36_850L),
            listOf(r.orders, r.gross, r.tax, r.total, r.cost, r.voidCount, r.voidAmount, r.expenses, r.grossProfit, r.netProfit, r.avgPerOrder))
        // Both cash sales fall under one Tunai row with count 2 and amount 73,700.
        assertEquals(listOf(Repo.Row("Tunai", 2.0, 73_700)), r.byPayment)
        assertEquals(listOf("Ayam Bakar Madu", "Nasi Goreng Spesial"), r.byItem.map { it.label })
    }
}
