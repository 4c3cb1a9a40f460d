/*
 * Checks the sales report, its print and its CSV export, the period bounds of Range, and the
 * attendance view built from clocking in and out. sale creates and pays orders through the
 * repository, so the report can be compared with the sums of the paid orders themselves. Range
 * bounds run from the start of the first day to one millisecond before the day after the last, so
 * every period covers whole days.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Money
import com.cyretix.pos.platform.OutputStreamOpener
import com.cyretix.pos.ui.BataTheme
import com.cyretix.pos.ui.Range
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Laporan and Absensi: a day with two paid orders and one void, printed and exported; clock times from the PIN login. */
@OptIn(ExperimentalTestApi::class)
class ReportsTest {
    /**
     * Built for each test without logging in; sales are recorded under the staff name passed in.
     */
    private val repo = TestShop.start()

    /**
     * Creates a takeaway order with the named items and quantities. Unless pay is false, it pays
     * the order in cash with 200,000 tendered.
     */
    private fun sale(vararg items: Pair<String, Int>, pay: Boolean = true): Long {
        val id = repo.createOrder(OrderType.TAKEAWAY, null, 1, "Kasir")
        items.forEach { (n, q) -> repo.addItem(id, repo.items().first { it.name == n }, emptyList(), q, "", null, "Kasir") }
        if (pay) repo.pay(id, listOf(Repo.Tender(repo.paymentMethods().first { it.type == 0 }, repo.order(id)!!.total, 200_000)), "Kasir")
        return id
    }

    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun dayReportMatchesSalesPrintsAndExports() = runComposeUiTest {
        val paid = listOf(sale(repo.items()[0].name to 2), sale(repo.items()[1].name to 1)).map { repo.order(it)!! }
        // The unpaid order is voided, so it counts toward voidCount but not toward orders or
        // totals.
        repo.voidOrder(sale(repo.items()[2].name to 1, pay = false), "Salah input", "Owner")
        val (from, to) = Range.TODAY.bounds(System.currentTimeMillis(), 0, 0)
        val r = repo.report(from, to)
        // Only the two paid orders are counted.
        assertEquals(2, r.orders)
        assertEquals(paid.sumOf { it.total }, r.total)
        assertEquals(paid.sumOf { it.subtotal }, r.subtotal)
        assertEquals(paid.sumOf { it.taxAmt }, r.tax)
        assertEquals(1, r.voidCount)

        val out = TestShop.printer()
        setContent { BataTheme { ReportsSection() } }
        waitFor(Money.rp(r.total))
        onNodeWithText("Cetak").performClick()
        // The printout uses the Money.dots format, while the screen shows Money.rp.
        assertTrue(TestShop.printed(out, "LAPORAN PENJUALAN") && TestShop.printed(out, Money.dots(r.total)))

        val file = File(TestShop.home, "laporan.csv")
        runBlocking { saveCsv(CoroutineScope(Dispatchers.Default), OutputStreamOpener { file.outputStream() }, r) }
        val rows = file.readLines()
        // Every CSV cell is quoted, so rows are matched whole, quotes included.
        assertTrue("\"Total diterima\",\"${r.total}\"" in rows && "\"Void\",\"1\"" in rows)
    }

    @Test fun periodsCoverWholeDays() {
        val zone = ZoneId.systemDefault()
        val now = LocalDate.of(2026, 3, 10).atTime(15, 0).atZone(zone).toInstant().toEpochMilli()
        fun day(d: LocalDate) = d.atStartOfDay(zone).toInstant().toEpochMilli()
        // A week is the seven days ending with the day of now, and it ends at the last millisecond
        // of that day.
        assertEquals(day(LocalDate.of(2026, 3, 4)) to day(LocalDate.of(2026, 3, 11)) - 1, Range.WEEK.bounds(now, 0, 0))
        // Last month runs from the first day of the previous month to the last millisecond before
        // the current month starts.
        assertEquals(day(LocalDate.of(2026, 2, 1)) to day(LocalDate.of(2026, 3, 1)) - 1, Range.LAST_MONTH.bounds(now, 0, 0))
        val a = day(LocalDate.of(2026, 1, 5)); val b = day(LocalDate.of(2026, 1, 6))
        // Custom keeps the start day and stretches the end to the end of day b, so choosing two
        // days covers both in full.
        assertEquals(a to day(LocalDate.of(2026, 1, 7)) - 1, Range.CUSTOM.bounds(now, a, b))
    }

    @Test fun clockInAndOutAtLoginShowsOneEntryWithPay() = runComposeUiTest {
        val kasir = repo.userByPin("1111")!!
        // The first toggle clocks in.
        runBlocking { toggleClock(kasir) }
        // The shift began 90 minutes ago.
        repo.db.exec("UPDATE work_time SET clock_in = clock_in - ? WHERE user_id = ?", arrayOf(90 * 60_000L, kasir.id))
        // The second toggle clocks out and closes the single entry.
        runBlocking { toggleClock(kasir) }
        val (from, to) = Range.TODAY.bounds(System.currentTimeMillis(), 0, 0)
        val w = repo.workTimes(from, to).single()
        // Pay is the hourly rate times the minutes divided by 60. For example, 20,000 an hour for
        // 90 minutes gives 30,000.
        assertEquals(kasir.hourlyPay * 90 / 60, w.pay())
        setContent { BataTheme { AttendanceSection() } }
        waitFor("1j 30m")
        waitFor(Money.rp(w.pay()))
    }
}
