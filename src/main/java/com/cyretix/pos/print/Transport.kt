/*
 * Sends a finished print buffer straight to a LAN printer over TCP, or hands it to the platform
 * layer for any other connection type.
 */
package com.cyretix.pos.print

import com.cyretix.pos.App
import com.cyretix.pos.data.Printer
import com.cyretix.pos.data.PrinterConn
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends ESC/POS bytes over LAN (TCP) or through the platform's printer connection */
object Transport {
    suspend fun send(p: Printer, data: ByteArray) {
        if (p.conn == PrinterConn.LAN) {
            withContext(Dispatchers.IO) {
                Socket().use { s ->
                    s.connect(InetSocketAddress(p.address.trim(), p.port), 4000)
                    s.soTimeout = 5000
                    // The sleep after flush holds an IO thread for 200 ms before use closes the
                    // socket.
                    s.getOutputStream().apply {
                        write(data)
                        flush()
                    }
                    // Pause before the socket is closed
                    Thread.sleep(200L)
                }
            }
        } else {
            App.platform.printerSend(p, data)
        }
    }
}
