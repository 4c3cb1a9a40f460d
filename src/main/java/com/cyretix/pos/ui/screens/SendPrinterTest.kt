/*
 * Sends a test print to a printer and reports the outcome as a toast.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Printer
import com.cyretix.pos.print.PrintService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendPrinterTest(scope: CoroutineScope, printer: Printer) {
    // Company data is read on the IO dispatcher before printing.
    val c = withContext(Dispatchers.IO) { App.repo.company() }
    // A non-null result from the test is shown as the message; null shows the sent confirmation.
    App.toast(scope, PrintService.test(printer, c) ?: "Tes terkirim ke ${printer.name}")
}
