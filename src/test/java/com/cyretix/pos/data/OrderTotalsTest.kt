/*
 * Tests the order math of the repository on a shop seeded in a temporary folder: line and order
 * discounts, service, tax and cash rounding, delivery pricing with its fee, timed item promos,
 * dropping of empty orders, and thousands grouping in Money.dots. Each test builds its orders by
 * menu name and checks the stored totals through repo.order.
 */
package com.cyretix.pos.data

import com.cyretix.pos.domain.Money
import java.io.File
import java.util.Calendar
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OrderTotalsTest {
    @TempDir lateinit var dir: File
    /**
     * Opened lazily so that JUnit has injected the temporary folder before openRepo runs.
     */
    private val repo by lazy { openRepo(dir) }

    @Test fun `recalc applies line and order discount, service, tax and cash rounding`() {
        val o = repo.newOrder(OrderType.DINE_IN, "Nasi Goreng Spesial" to 2, "Tahu Telor" to 1)
        repo.setItemDiscount(repo.orderItems(o).last().id, 0, 10)          // 25.000 - 10%
        repo.setOrderDiscount(o, "Diskon 10%", 0, 10)
        val t = repo.order(o)!!
        // 86.500 - 8.650 = 77.850; service 5% 3.893; tax 10% of 81.743 = 8.174; 89.917 → 89.900
        assertEquals(listOf(86_500L, 8_650L, 3_893L, 8_174L, -17L, 89_900L),
            listOf(t.subtotal, t.discAmt, t.serviceAmt, t.taxAmt, t.rounding, t.total))
    }

    @Test fun `delivery takes its own price, no service, and the fee after tax`() {
        // Delivery gives 35_000 with no service, tax 10 percent of it is 3_500, and the 10_000 fee
        // is added after tax: 35_000 + 3_500 + 10_000 = 48_500.
        val t = repo.order(repo.newOrder(OrderType.DELIVERY, "Nasi Goreng Spesial" to 1))!!
        assertEquals(listOf(35_000L, 0L, 3_500L, 10_000L, 48_500L),
            listOf(t.subtotal, t.serviceAmt, t.taxAmt, t.deliveryFee, t.total))
    }

    @Test fun `automatic item promo follows its days and hours and discounts the line`() {
        // Builds the local-time millis for a January 2025 day at the given hour, with minutes and
        // seconds at zero.
        fun at(day: Int, hour: Int) = Calendar.getInstance().apply {
            set(2025, Calendar.JANUARY, day, hour, 0, 0) }.timeInMillis   // 8 Jan 2025 is a Wednesday
        val esTeh = repo.menu("Es Teh Manis").id
        // 15:00 on Wednesday 8 January falls inside the promo; 17:00 the same day and 15:00 on
        // Saturday 11 January fall outside.
        assertEquals("Happy Hour Minuman 20%", repo.activeItemPromo(esTeh, at(8, 15))?.name)
        assertNull(repo.activeItemPromo(esTeh, at(8, 17)))
        assertNull(repo.activeItemPromo(esTeh, at(11, 15)))
        val nasi = repo.menu("Nasi Putih")
        repo.saveDiscount(Discount(0, "Promo Nasi", 0, 50, 1, true, "1234567", "", "", listOf(nasi.id), true))
        // The same item is added twice, with 2 and then 1, and the test expects a single line of
        // quantity 3.
        val o = repo.newOrder(OrderType.TAKEAWAY, "Nasi Putih" to 2, "Nasi Putih" to 1)
        val line = repo.orderItems(o).single()
        assertEquals(3 to 9_000L, line.qty to line.discAmt)
        // The line discount and the order subtotal are both expected at 9_000.
        assertEquals(9_000L, repo.order(o)!!.subtotal)
    }

    @Test fun `discardIfEmpty deletes only an open order without items`() {
        val kept = repo.newOrder(OrderType.TAKEAWAY, "Nasi Putih" to 1)
        // An order created with no items is the one discardIfEmpty should delete, while the order
        // with one item is kept.
        val empty = repo.newOrder(OrderType.TAKEAWAY)
        repo.discardIfEmpty(kept); repo.discardIfEmpty(empty)
        assertNotNull(repo.order(kept)); assertNull(repo.order(empty))
    }

    @Test fun `dots of a negative amount has no dot after the minus sign`() {
        // Dots are placed every three digits counting from the right, and the minus sign stays in
        // front with no dot after it.
        assertEquals(listOf("-100", "-1.234.567", "100.000"), listOf(-100L, -1_234_567L, 100_000L).map(Money::dots))
    }
}
