package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Printer
import com.cyretix.pos.data.PrinterKind

suspend fun savePrinter(
    printer: Printer,
    name: MutableState<String>,
    kind: MutableState<String>,
    conn: MutableState<String>,
    address: MutableState<String>,
    port: MutableState<String>,
    width: MutableIntState,
    copies: MutableIntState,
    drawer: MutableState<Boolean>,
    active: MutableState<Boolean>,
    onlyHere: MutableState<Boolean>,
) {
    // A blank or non-numeric port falls back to 9100, so "91a" saves 9100. A blank device
    // leaves the printer unbound to this device.
    val id = App.repo.savePrinter(printer.copy(
        name = name.value.trim(), kind = kind.value, conn = conn.value,
        address = address.value.trim(), port = port.value.toIntOrNull() ?: 9100,
        width = width.intValue, copies = copies.intValue, openDrawer = drawer.value,
        active = active.value, device = if (onlyHere.value) App.deviceCode else "",
    ))
    // Printer struk pertama dipakai otomatis sebagai receipt_printer_id bila belum ada
    if (kind.value == PrinterKind.RECEIPT && App.repo.setting("receipt_printer_id").isBlank()) {
        // The id is stored as text. A non-blank setting is never overwritten here.
        App.repo.setSetting("receipt_printer_id", id.toString())
    }
}
