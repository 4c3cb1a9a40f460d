/*
 * These tests drive the settings screen and its helper functions against one shop that is started
 * and logged in once for the whole class. The first test clicks through the Compose pages and
 * checks what was saved by reading App.repo. The other tests call the save, print and pairing
 * helpers directly, passing mutableStateOf holders in place of form fields. Because the shop is
 * shared, settings changed by one test, such as the tax rate, the receipt printer and autoBackup,
 * stay changed for the tests that run after it.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Printer
import com.cyretix.pos.ui.BataTheme
import kotlin.math.roundToLong
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class SettingsTest {
    companion object {
        @JvmStatic @BeforeAll fun shop() { TestShop.start(); TestShop.login("1234") }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun pagesSaveAndShowAgain() = runComposeUiTest {
        setContent { BataTheme { SettingsSection() } }
        onNodeWithText("Profil usaha & struk").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Nama usaha").fetchSemanticsNodes().isNotEmpty() }   // pages load the company off the UI thread
        onNodeWithText("Nama usaha").performTextReplacement("Kopi Senja")
        onNodeWithText("Footer struk").performTextReplacement("Sampai jumpa")
        onNodeWithText("Simpan").performClick()
        // The test waits on the repository rather than the UI, because the save finishes
        // asynchronously and only the stored footer proves it landed.
        waitUntil(timeoutMillis = 20_000) { App.repo.company().footer == "Sampai jumpa" }
        onNodeWithText("Kembali").performClick()
        onNodeWithText("Profil usaha & struk").performClick()
        // Reopening the page has to show the saved name again.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Kopi Senja").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Kembali").performClick()
        onNodeWithText("Operasional").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Backup otomatis harian").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Backup otomatis harian").performClick()
        // The click toggles autoBackup, so this wait only passes if it was on before the click.
        waitUntil(timeoutMillis = 20_000) { !App.repo.company().autoBackup }
        onNodeWithText("Kembali").performClick()
        // The Lisensi entry may lie below the visible part of the list, so it is scrolled into
        // view before the click.
        onNodeWithText("Lisensi").performScrollTo().performClick()
        assertTrue(App.licenseOpen)
    }

    @Test fun taxRateChangesNewOrderTotal() = runBlocking {
        val repo = App.repo
        val item = repo.items().first()
        // Each call builds a fresh takeaway order holding one unit of the first item and reloads
        // it, so its total uses whatever tax settings are current at that moment.
        fun order() = repo.createOrder(OrderType.TAKEAWAY, null, 1, App.staff)
            .also { repo.addItem(it, item, emptyList(), 1, "", null, App.staff) }.let { repo.order(it)!! }
        val before = order()
        val c = repo.company()
        // The rate is typed with a decimal comma, and the action must store it as 21.5.
        SaveTaxSettingsAction(mutableStateOf(c.taxName), mutableStateOf("21,5"), mutableStateOf(false), mutableStateOf(""),
            mutableStateOf(true), mutableStateOf("0"), mutableStateOf("0"), mutableStateOf(0L))()
        assertEquals(21.5, repo.company().taxRate)
        val o = order()
        val net = o.subtotal - o.discAmt
        // Tax is added on top of subtotal minus discount and rounded to a whole amount: a net of
        // 20000 gives 20000 + 4300 = 24300.
        assertEquals(net + (net * 0.215).roundToLong(), o.total)
        assertTrue(o.total != before.total)
    }

    @Test fun lanPrinterPrintsTestPageAndBecomesReceiptPrinter() = runBlocking {
        val out = TestShop.printer("BAR")
        val p = App.repo.printers().single { it.kind == "BAR" }
        // The output file from TestShop.printer is then checked for the test page text.
        sendPrinterTest(CoroutineScope(Dispatchers.Default), p)
        assertTrue(TestShop.printed(out, "TES PRINTER"))
        setReceiptPrinter(p)
        assertEquals(p.id, App.repo.receiptPrinter()?.id)
    }

    @Test fun firstReceiptPrinterSavedForThisDeviceIsTaken() = runBlocking {
        // Clearing the setting leaves no receipt printer, so the printer saved next is the first
        // one.
        App.repo.setSetting("receipt_printer_id", "")
        // Fields come from the state holders, except the port: "91a" is not a number, so the
        // stored port stays the 9100 from the passed Printer.
        savePrinter(Printer(0, "", "STRUK", "LAN", "", 9100, 32, 1, false, true), mutableStateOf("Kasir"),
            mutableStateOf("STRUK"), mutableStateOf("LAN"), mutableStateOf("10.0.0.9"), mutableStateOf("91a"),
            mutableIntStateOf(48), mutableIntStateOf(2), mutableStateOf(true), mutableStateOf(true), mutableStateOf(true))
        val p = App.repo.printers().single { it.name == "Kasir" }
        assertEquals(Printer(p.id, "Kasir", "STRUK", "LAN", "10.0.0.9", 9100, 48, 2, true, true, App.deviceCode), p)
        assertEquals(p.id, App.repo.company().receiptPrinterId)
    }

    @Test fun pairCodeAndDiscoveryFindRunningServer() = runBlocking {
        val first = loadPairCode()
        // Repeated calls return the same code, while loadNewPairCode issues a new one that
        // fetchServerCode must then report.
        assertEquals(first, loadPairCode())
        val code = loadNewPairCode()
        val shown = mutableStateOf("")
        fetchServerCode(shown)
        assertEquals(code, shown.value)
        App.startServer()
        // Pinning the discovery host makes the search hit the local server just started.
        App.platform.prefs("rypos_net").putString("discovery_host", "127.0.0.1")
        val found = mutableStateOf(emptyList<Pair<String, String>>())
        searchServers(found, mutableStateOf(true))
        val name = App.repo.company().name
        assertEquals(listOf(name to "127.0.0.1"), found.value)
        var connected: String? = null
        val error = mutableStateOf<String?>(null)
        // The code is padded with spaces and must still connect, and the callback's third argument
        // receives the company name.
        connectAndReport(mutableStateOf("127.0.0.1"), mutableStateOf(" $code "), mutableStateOf(true), { _, _, n -> connected = n }, error)
        assertEquals(name, connected, error.value)
        // A wrong code must leave an error message instead of connecting.
        connectAndReport(mutableStateOf("127.0.0.1"), mutableStateOf("1"), mutableStateOf(true), { _, _, _ -> }, error)
        assertNotNull(error.value)
        App.stopServer()
    }
}
