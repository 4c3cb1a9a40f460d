/*
 * Covers reservations from end to end: booking one for today, showing it on its table, turning the
 * guest's arrival into the table's order, and cancelling. All tests share one shop through the
 * lazy companion repo, so each test books a different table under its own name. Reservations are
 * placed one minute before the end of today so that they fall inside the queried day.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.DiningTable
import com.cyretix.pos.data.Repo
import com.cyretix.pos.data.Reservation
import com.cyretix.pos.ui.BataTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

/** Reservasi: today's reservation on the dashboard data and its table; arrival opens the table's order. */
@OptIn(ExperimentalTestApi::class)
class ReservationsTest {
    /**
     * Being lazy and in the companion, the shop starts once for the whole class, on first use.
     */
    companion object { val repo by lazy { TestShop.start().also { TestShop.login("1234") } } }
    private val today = Repo.dayRange(System.currentTimeMillis())
    private val at = today.second - 60_000

    /**
     * Saves through the screen's save function, using a blank reservation for 4 guests with a
     * 50,000 deposit, then looks it up by name. single fails if the same name was booked twice
     * today.
     */
    private fun book(t: DiningTable, name: String): Reservation {
        runBlocking { saveReservation(t, Reservation(0, "", "", 0, null, "", 0, "", 0, 0), at, mutableStateOf(name),
            mutableStateOf("0812"), mutableIntStateOf(4), mutableStateOf(50_000L), mutableStateOf("")) }
        return repo.reservations(today.first, today.second).single { it.name == name }
    }

    /** Taps "Tamu datang"; waits for its work, then drops the toast it may post (no snackbar host here). */
    private fun arrive(r: Reservation): Long? {
        var opened: Long? = null
        val job = Job()
        // The action launches its work as a child of job, so invoking it returns before that work
        // is done.
        OpenReservationOrder(CoroutineScope(job), { opened = it }, r)()
        // Joins the first child the action launched, so the order exists before opened is read.
        runBlocking { job.children.first().join() }
        job.cancel()
        return opened
    }

    @Test fun todaysReservationShowsOnItsTableAndArrivalOpensTheTablesOrder() {
        val t = repo.tables()[0]
        val r = book(t, "Sari")
        assertEquals(at, repo.tableStates(null).single { it.table.id == t.id }.reservedAt)
        val opened = arrive(r)
        assertEquals(repo.openOrderForTable(t.id)!!.id, opened)
        // The order note carries the guest name and the deposit.
        assertEquals("Reservasi Sari · DP Rp 50.000", repo.order(opened!!)!!.note)
        // Arrival moves the reservation to status 1.
        assertEquals(1, repo.reservations(today.first, today.second).single { it.name == "Sari" }.status)
    }

    @Test fun arrivalAtABusyTableOpensNoSecondOrder() {
        val t = repo.tables()[2]
        val first = arrive(book(t, "Dewi"))
        // The table already has an open order, so this arrival opens nothing and returns null.
        assertNull(arrive(book(t, "Eka")))
        assertEquals(first, repo.openOrderForTable(t.id)!!.id)
        // The second guest is still marked with status 1 even though no new order was opened.
        assertEquals(1, repo.reservations(today.first, today.second).single { it.name == "Eka" }.status)
    }

    @Test fun cancelledReservationFreesItsTable() = runComposeUiTest {
        val t = repo.tables()[1]
        book(t, "Rina")
        setContent { BataTheme { ReservationsSection {} } }
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Rina · 4 org").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Batal").performClick()
        // Cancelling sets status 2, and the table no longer shows a reservation time.
        waitUntil(timeoutMillis = 20_000) { repo.reservations(today.first, today.second).single { it.name == "Rina" }.status == 2 }
        assertNull(repo.tableStates(null).single { it.table.id == t.id }.reservedAt)
    }
}
