/*
 * Calls the expense and customer screens' save and action functions directly, then renders the
 * sections to check what they list. The repo is started once for the class with the owner logged
 * in and is shared by both tests; today is the current day's range for expense queries. The first
 * test books a drawer expense against an open shift and deletes it after a confirmation. The
 * second tops up a deposit, adjusts points, and finds both entries in the member log.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.Customer
import com.cyretix.pos.data.Repo
import com.cyretix.pos.ui.BataTheme
import kotlinx.coroutines.runBlocking
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** Pengeluaran and Pelanggan & Member, through their screens' fragments. */
@OptIn(ExperimentalTestApi::class)
class CustomersTest {
    companion object { val repo by lazy { TestShop.start().also { TestShop.login("1234") } } }
    private val today = Repo.dayRange(System.currentTimeMillis())

    @Test fun drawerExpenseLowersExpectedCashAndIsDeletedAfterConfirming() = runComposeUiTest {
        repo.openShift(500_000, App.staff)
        // The second part of the first category pair is what the list row shows before the expense
        // name.
        val cat = repo.expenseCategories().first().second
        // The name is passed with spaces around it, and the row later shows it trimmed.
        runBlocking { saveExpense(mutableStateOf(cat), mutableStateOf(" Es batu "), mutableStateOf(20_000L),
            mutableStateOf(""), mutableStateOf(true)) }
        // 500,000 opening − 20,000 drawer expense = 480,000 expected.
        assertEquals(480_000, repo.shiftSummary(repo.currentShift()!!).expected)
        setContent { BataTheme { ExpensesSection() } }
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("$cat · Es batu").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Hapus").performClick()
        // Hapus only asks; the expense stays stored until Ya, hapus is tapped.
        assertEquals(1, repo.expenses(today.first, today.second).size)
        onNodeWithText("Ya, hapus").performClick()
        waitUntil(timeoutMillis = 20_000) { repo.expenses(today.first, today.second).isEmpty() }
    }

    @Test fun topUpAndPointsAdjustmentShowInTheMemberLog() = runComposeUiTest {
        runBlocking { saveCustomerOnly(Customer(0, "Budi", "0812", "", "", repo.memberTypes().first().id, 0, 0, 0, 0)) }
        val c = repo.customers("Budi").single()
        runBlocking {
            // The action objects are built with their inputs and then invoked; the false flag
            // shows in the log as Non-tunai.
            CustomerTopUpAction(c, mutableStateOf(50_000L), mutableStateOf(false))()
            // With an empty note, the log entry reads Penyesuaian manual.
            CustomerPointsAdjustAction(c, 25, mutableStateOf(""))()
        }
        // The deposit is now 50,000 and the points are 25.
        assertEquals(50_000L to 25L, repo.customer(c.id)!!.let { it.deposit to it.points })
        setContent { BataTheme { CustomersSection() } }
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Budi").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Budi").performClick()
        // Tapping the customer opens the member log that lists both entries.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Deposit · Top up · Non-tunai").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Poin · Penyesuaian manual").assertExists()
    }
}
