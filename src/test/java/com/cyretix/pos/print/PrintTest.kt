/*
 * Sends a receipt, a kitchen ticket, a drawer-opening receipt and a test page through
 * PrintService. It then checks the bytes that land in the printer outputs TestShop sets up. Before
 * a receipt printer exists, receipt() returns a message; once one is set up it returns null, and
 * kitchen() returns an empty list here.
 */
package com.cyretix.pos.print

import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Repo
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class PrintTest {
    @Test fun receiptKitchenTicketDrawerAndTestPageReachThePrinters() = runBlocking {
        val repo = TestShop.start()
        TestShop.login("1111")
        val id = repo.createOrder(OrderType.TAKEAWAY, null, 1, App.staff)
        repo.addItem(id, repo.items().first(), emptyList(), 2, "tanpa es", null, App.staff)
        // No printer has been created yet, so the first receipt is refused with this message.
        assertEquals("Printer struk belum diatur", PrintService.receipt(repo, id))
        val struk = TestShop.printer("STRUK")
        val dapur = TestShop.printer("DAPUR")
        // the order screen's "send to kitchen": what sendKitchenOrder returns goes to PrintService.kitchen
        assertEquals(emptyList(), PrintService.kitchen(repo, repo.order(id)!!, repo.sendToKitchen(id)))
        // The ticket names the order type and prints the item note after "! ".
        assertTrue(TestShop.printed(dapur, "TAKE AWAY") && TestShop.printed(dapur, "! tanpa es"))
        val o = repo.order(id)!!
        repo.pay(id, listOf(Repo.Tender(repo.paymentMethods().first(), o.total, o.total)), App.staff)
        assertNull(PrintService.receipt(repo, id, openDrawer = true))
        // With openDrawer = true, the receipt output holds the control sequence checked here along
        // with the order number.
        assertTrue(TestShop.printed(struk, "\u001Bp\u0000\u0019\u00FA\u001B@") && TestShop.printed(struk, o.number))
        assertNull(PrintService.test(repo.receiptPrinter()!!, repo.company()))
        assertTrue(TestShop.printed(struk, "TES PRINTER"))
        // Reading as ISO-8859-1 maps each byte to one char; the test page must reach only the
        // receipt printer.
        assertTrue(!String(dapur.readBytes(), Charsets.ISO_8859_1).contains("TES PRINTER"))
    }
}
