/*
 * Stores the printer's id as the receipt_printer_id setting.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Printer

internal suspend fun setReceiptPrinter(printer: Printer) {
    App.repo.setSetting("receipt_printer_id", printer.id.toString())
}
