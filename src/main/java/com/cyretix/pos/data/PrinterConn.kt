/*
 * Names the connection strings that Printer's own comment lists for its conn field.
 */
package com.cyretix.pos.data

object PrinterConn {
    const val LAN = "LAN"
    const val BT = "BLUETOOTH"
    const val WINDOWS = "WINDOWS"
}
