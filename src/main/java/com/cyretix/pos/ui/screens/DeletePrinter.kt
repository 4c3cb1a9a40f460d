/*
 * Deletes a printer from the repository using only its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Printer

suspend fun deletePrinter(printer: Printer) {
    App.repo.deletePrinter(printer.id)
}
