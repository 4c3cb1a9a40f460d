/*
 * Turns orders, shifts and sales reports into ESC/POS byte streams and sends them to configured
 * printers through Transport. The byte builders only format data they are given for a given column
 * width; the dispatch functions load the printer, order and company from Repo and hand a builder
 * lambda to sendCopies. sendCopies calls that lambda with the printer's width and sends the result
 * once per copy. Failures come back as text instead of exceptions: single-printer calls return a
 * message or null, while kitchen returns one message per failing printer.
 */
package com.cyretix.pos.print

import com.cyretix.pos.data.Company
import com.cyretix.pos.data.ItemStatus
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.OrderItem
import com.cyretix.pos.data.OrderStatus
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Payment
import com.cyretix.pos.data.Printer
import com.cyretix.pos.data.PrinterKind
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money

/**
 * Builds ESC/POS tickets and sends them:
 *
 *  - receipt()  → prints on the receipt printer only.
 *  - kitchen()  → fans an order's items out to the kitchen printers. Never touches the
 *                 receipt printer.
 */
object PrintService {

    /** Send to one printer, honouring its copies setting (1..5). Returns error text or null. */
    private suspend fun sendCopies(p: Printer, build: (Int) -> ByteArray): String? {
        // The builder runs again for every copy, so anything it reads from the clock is recomputed
        // per copy. An exception from the builder or from Transport ends the loop, and copies
        // already sent stay printed.
        return try {
            // Out-of-range settings are clamped, so copies 0 prints once and copies 8 prints five
            // times.
            repeat(p.copies.coerceIn(1, 5)) {
                Transport.send(p, build(p.width))
            }
            null
        } catch (t: Throwable) {
            "${p.name}: ${t.message ?: t.javaClass.simpleName}"
        }
    }

    // ══ TICKET BUILDERS (pure) ═══════════════════════════════════════

    private fun header(e: EscPos, co: Company) {
        // Blank address or phone fields are skipped instead of printing empty centred lines.
        e.center(co.name, bold = true, big = true)
        if (co.address.isNotBlank()) e.center(co.address)
        if (co.phone.isNotBlank()) e.center("Telp ${co.phone}")
        e.divider()
    }

    fun receiptBytes(
        width: Int, co: Company, o: Order, items: List<OrderItem>,
        pays: List<Payment>, reprint: Boolean, bill: Boolean
    ): ByteArray {
        val e = EscPos(width)
        header(e, co)
        // The first matching case wins, so a void order gets the void banner even when printed as
        // a bill or a reprint. A call with both bill and reprint set shows only the bill banner.
        when {
            o.status == OrderStatus.VOID -> e.center("*** VOID / REFUND ***", bold = true)
            bill -> e.center("TAGIHAN (BELUM LUNAS)", bold = true)
            reprint -> e.center("** CETAK ULANG **")
        }
        e.lr("No", o.number)
        // Unpaid orders, such as bills, have no paidAt and show their creation time instead.
        e.lr("Waktu", Fmt.dateTime(o.paidAt ?: o.createdAt))
        // The table suffix is appended only for dine-in orders.
        e.lr("Tipe", o.type.label + if (o.type == OrderType.DINE_IN) " - Meja ${o.tableName}" else "")
        if (o.type == OrderType.DINE_IN) e.lr("Tamu", "${o.guests} org")
        if (o.tabName.isNotBlank()) e.lr("Tab", o.tabName)
        if (o.customerName.isNotBlank()) e.lr("Pelanggan", o.customerName)
        if (o.type == OrderType.DELIVERY) {
            if (o.customerPhone.isNotBlank()) e.lr("HP", o.customerPhone)
            if (o.address.isNotBlank())
                // A delivery address goes through EscPos.wrap at the full width, and each piece is
                // printed as its own line.
                EscPos.wrap("Alamat: ${o.address}", width).forEach { e.line(it) }
        }
        // When no cashier is recorded, the waiter's name is printed in its place.
        e.lr("Kasir", o.cashier.ifBlank { o.waiter })
        e.divider()

        // Voided items are left off the receipt.
        items.filter { it.status != ItemStatus.VOID }.forEach {
            // Modifier prices count per unit, so price 20000 with modTotal 5000 and qty 2 gives
            // 50000. The item discount is not subtracted here; it is printed on its own line
            // below.
            val lineTotal = (it.price + it.modTotal) * it.qty
            e.lr("${it.qty} ${it.name}", Money.dots(lineTotal))
            it.mods.forEach { m ->
                e.line("   + ${m.name}${if (m.price > 0) " (${Money.dots(m.price)})" else ""}")
            }
            if (it.discAmt > 0) e.lr("   Diskon", "-${Money.dots(it.discAmt)}")
            // The unit price is shown only for quantities above one, because for a single unit it
            // equals the line total.
            if (it.qty > 1) e.line("   @${Money.dots(it.price + it.modTotal)}")
        }
        e.divider()
        e.lr("Subtotal", Money.dots(o.subtotal))
        if (o.discAmt > 0) e.lr("Diskon ${o.discName.ifBlank { "" }}", "-${Money.dots(o.discAmt)}")
        if (o.serviceAmt > 0) e.lr("Service ${Fmt.pct(o.serviceRate)}", Money.dots(o.serviceAmt))
        if (o.taxAmt > 0) e.lr(
            "${co.taxName} ${Fmt.pct(o.taxRate)}${if (o.taxIncluded) " (termasuk)" else ""}",
            Money.dots(o.taxAmt)
        )
        if (o.deliveryFee > 0) e.lr("Ongkir", Money.dots(o.deliveryFee))
        // The test is != 0 rather than > 0 because a rounding adjustment can be negative.
        if (o.rounding != 0L) e.lr("Pembulatan", Money.dots(o.rounding))
        // Bold and tall are switched on only for the TOTAL line and switched off right after it,
        // so the lines below print at normal weight.
        e.bold(true).tall(true)
        e.lr("TOTAL", Money.rp(o.total))
        e.tall(false).bold(false)

        // A bill is printed before payment, so payment lines and change are left off.
        if (!bill) {
            // The tendered sum is shown when one was recorded, otherwise the amount applied. For
            // example, 100000 tendered on an 85000 total prints 100000, and the change line then
            // shows 15000.
            pays.forEach { e.lr(it.methodName, Money.dots(if (it.tendered > 0) it.tendered else it.amount)) }
            if (o.change > 0) e.lr("Kembali", Money.dots(o.change))
        }
        if (o.pointsEarned > 0) e.lr("Poin didapat", "+${o.pointsEarned}")
        // The reason line appears only on void orders that have a reason stored.
        if (o.status == OrderStatus.VOID && o.voidReason.isNotBlank()) e.line("Alasan: ${o.voidReason}")
        e.divider()
        if (co.footer.isNotBlank()) e.center(co.footer)
        e.cut()
        return e.bytes()
    }

    fun kitchenBytes(
        width: Int, printerName: String, o: Order,
        items: List<OrderItem>, reprint: Boolean
    ): ByteArray {
        val e = EscPos(width)
        // On a reprint the printer name carries a prefix, so the kitchen can tell it apart from
        // the first ticket.
        e.center(if (reprint) "ULANG - $printerName" else printerName, bold = true)
        // The when is an exhaustive expression over OrderType, so adding an order type requires a
        // new branch here. A tab without a name falls back to the order number.
        val where = when (o.type) {
            OrderType.DINE_IN -> "MEJA ${o.tableName}"
            OrderType.TAB -> "TAB ${o.tabName.ifBlank { o.number }}"
            OrderType.TAKEAWAY -> "TAKE AWAY"
            OrderType.DELIVERY -> "DELIVERY"
        }
        e.center(where, bold = true, big = true)
        // The time printed is the moment the ticket is built, not when the order was created.
        e.lr("#${o.number}", Fmt.time(System.currentTimeMillis()))
        e.line("Oleh: ${o.waiter}")
        e.divider('=')

        // qty + name in large print, wrapped to half the width
        e.big(true)
        // Wrapping uses half the column count for the large-print block. A width of 32 wraps each
        // line at 16.
        items.forEach { EscPos.wrap("${it.qty} ${it.name}", width / 2).forEach { l -> e.line(l) } }
        e.big(false)

        // This second section lists only items that have modifiers or a note, in normal size, so
        // the details sit under a repeat of the item's name.
        val withDetail = items.filter { it.mods.isNotEmpty() || it.note.isNotBlank() }
        if (withDetail.isNotEmpty()) {
            e.divider()
            withDetail.forEach {
                e.bold(true).line("${it.qty} ${it.name}").bold(false)
                it.mods.forEach { m -> e.line("  + ${m.name}") }
                if (it.note.isNotBlank()) e.line("  ! ${it.note}")
            }
        }
        if (o.note.isNotBlank()) { e.divider(); e.line("Catatan: ${o.note}") }
        e.cut()
        return e.bytes()
    }

    // ══ DISPATCH ═════════════════════════════════════════════════════

    /** receipt/bill/reprint → receipt printer. Returns error or null on success. */
    suspend fun receipt(
        repo: Repo, orderId: Long, reprint: Boolean = false, bill: Boolean = false,
        openDrawer: Boolean = false
    ): String? {
        // The call returns before any order data is loaded when no receipt printer is configured.
        val p = repo.receiptPrinter()
            ?: return "Printer struk belum diatur"
        val o = repo.order(orderId) ?: return "Order tidak ditemukan"
        val co = repo.company()
        val items = repo.orderItems(orderId)
        val pays = repo.payments(orderId)
        // The drawer kick is placed before the receipt body only when the caller asks for it and
        // the printer allows it. Because it is added inside the builder, a printer set to two
        // copies gets the kick twice.
        return sendCopies(p) { w ->
            val body = receiptBytes(w, co, o, items, pays, reprint, bill)
            if (openDrawer && p.openDrawer) EscPos(w).drawer().bytes() + body else body
        }
    }

    /**
     * Bypasses sendCopies, so exactly one kick is sent whatever the copies setting. The error text
     * here does not include the printer name.
     */
    suspend fun openDrawer(repo: Repo): String? {
        val p = repo.receiptPrinter() ?: return "Printer struk belum diatur"
        return try {
            Transport.send(p, EscPos(p.width).drawer().bytes()); null
        } catch (t: Throwable) { t.message ?: t.javaClass.simpleName }
    }

    /**
     * Fire an order's items to the kitchen printers. Routing = item.printerId if it
     * names an active non-STRUK printer, else the first DAPUR printer, else the first
     * BAR printer. Returns the list of per-printer errors (empty = all ok).
     */
    suspend fun kitchen(
        repo: Repo, o: Order, items: List<OrderItem>, reprint: Boolean = false
    ): List<String> {
        // An empty item list returns before any printer lookup.
        if (items.isEmpty()) return emptyList()
        // Inactive printers are ignored both for explicit routing and for the fallback.
        val printers = repo.printersHere().filter { it.active }
        // The fallback is the first kitchen printer, or failing that the first bar printer. An
        // item whose printerId names a receipt printer, an inactive printer or no printer at all
        // is sent to this fallback.
        val dapur = printers.firstOrNull { it.kind == PrinterKind.KITCHEN }
            ?: printers.firstOrNull { it.kind == PrinterKind.BAR }
        // group items by target printer
        val groups = items.groupBy { item ->
            printers.firstOrNull { it.id == item.printerId && it.kind != PrinterKind.RECEIPT }
                ?: dapur
        }
        val errors = mutableListOf<String>()
        // Each printer receives one ticket holding only its own items. Items A (routed to the bar)
        // and B (no printerId) give two tickets when a kitchen printer exists. When no fallback
        // exists, unrouted items collect under a null key.
        groups.forEach { (p, list) ->
            if (p == null) return@forEach // no kitchen printer configured — silently skip
            // The ticket header shows the printer name in upper case.
            val err = sendCopies(p) { w -> kitchenBytes(w, p.name.uppercase(), o, list, reprint) }
            if (err != null) errors += err
        }
        return errors
    }

    /**
     * The test page always prints once, whatever the printer's copies setting.
     */
    suspend fun test(p: Printer, co: Company): String? = sendCopies(p.copy(copies = 1)) { w ->
        val e = EscPos(w)
        e.center(co.name, bold = true, big = true)
        e.center("TES PRINTER")
        e.divider()
        e.lr("Nama", p.name)
        e.lr("Jenis", p.kind)
        e.lr("Koneksi", p.conn)
        e.lr("Alamat", p.address)
        e.lr("Lebar", "$w kolom")
        e.divider()
        // A digit ruler exactly w characters long. For w = 32 the string repeats 4 times, giving
        // 40 characters, and is then cut to 32.
        e.line("0123456789".repeat(w / 10 + 1).take(w))
        e.center(Fmt.dateTime(System.currentTimeMillis()))
        e.cut()
        // The drawer kick is added after the cut, and only when the printer has drawer opening
        // enabled.
        if (p.openDrawer) e.drawer()
        e.bytes()
    }

    /**
     * The shift report goes to the receipt printer as a single copy.
     */
    suspend fun shift(repo: Repo, s: Repo.ShiftSummary): String? {
        val p = repo.receiptPrinter() ?: return "Printer struk belum diatur"
        val co = repo.company()
        return sendCopies(p.copy(copies = 1)) { w ->
            val e = EscPos(w)
            e.center(co.name, bold = true)
            e.center("LAPORAN SHIFT #${s.shift.id}", bold = true)
            e.divider()
            e.lr("Buka", "${Fmt.dateTime(s.shift.openedAt)} ${s.shift.openedBy}")
            // The closing time line appears only once the shift is closed.
            s.shift.closedAt?.let { e.lr("Tutup", "${Fmt.dateTime(it)} ${s.shift.closedBy}") }
            e.divider()
            e.lr("Transaksi", s.orders.toString())
            e.lr("Total penjualan", Money.dots(s.total))
            s.byMethod.forEach { (m, a) -> e.lr("  $m", Money.dots(a)) }
            e.divider()
            e.lr("Modal awal", Money.dots(s.shift.openingCash))
            e.lr("Penjualan tunai", Money.dots(s.cashSales))
            e.lr("Kas masuk", Money.dots(s.cashIn))
            e.lr("Kas keluar", "-${Money.dots(s.cashOut)}")
            e.bold(true).lr("Kas seharusnya", Money.dots(s.expected)).bold(false)
            // Counted cash and the difference are printed only for closed shifts, because an open
            // shift has no count yet.
            if (s.shift.closedAt != null) {
                e.lr("Kas dihitung", Money.dots(s.shift.counted))
                e.bold(true).lr("Selisih", Money.dots(s.shift.diff)).bold(false)
                if (s.shift.note.isNotBlank()) e.line("Catatan: ${s.shift.note}")
            }
            e.cut()
            e.bytes()
        }
    }

    /**
     * The sales report is printed once on the receipt printer for the period from r.from to r.to.
     */
    suspend fun report(repo: Repo, r: Repo.Report): String? {
        val p = repo.receiptPrinter() ?: return "Printer struk belum diatur"
        val co = repo.company()
        return sendCopies(p.copy(copies = 1)) { w ->
            val e = EscPos(w)
            e.center(co.name, bold = true)
            e.center("LAPORAN PENJUALAN", bold = true)
            e.center("${Fmt.shortDate(r.from)} - ${Fmt.shortDate(r.to)}")
            e.divider()
            e.lr("Transaksi", r.orders.toString())
            e.lr("Tamu", r.guests.toString())
            e.lr("Penjualan kotor", Money.dots(r.gross))
            e.lr("Diskon item", "-${Money.dots(r.itemDisc)}")
            e.lr("Diskon order", "-${Money.dots(r.discount)}")
            e.lr("Service", Money.dots(r.service))
            e.lr(co.taxName, Money.dots(r.tax))
            e.lr("Ongkir", Money.dots(r.delivery))
            e.lr("Pembulatan", Money.dots(r.rounding))
            e.bold(true).lr("TOTAL", Money.dots(r.total)).bold(false)
            e.lr("Rata-rata/struk", Money.dots(r.avgPerOrder))
            e.lr("Void/refund (${r.voidCount})", Money.dots(r.voidAmount))
            e.divider()
            e.bold(true).line("Pembayaran").bold(false)
            r.byPayment.forEach { e.lr("  ${it.label} (${it.qty.toLong()})", Money.dots(it.amount)) }
            e.bold(true).line("Kategori").bold(false)
            r.byCategory.forEach { e.lr("  ${it.label} (${it.qty.toLong()})", Money.dots(it.amount)) }
            e.bold(true).line("Menu terlaris").bold(false)
            // Only the first 15 entries are printed, in the order Repo supplies them.
            r.byItem.take(15).forEach { e.lr("  ${it.qty.toLong()} ${it.label}", Money.dots(it.amount)) }
            e.divider()
            e.lr("HPP", Money.dots(r.cost))
            e.lr("Laba kotor", Money.dots(r.grossProfit))
            e.lr("Pengeluaran", "-${Money.dots(r.expenses)}")
            e.lr("Gaji (absensi)", "-${Money.dots(r.labor)}")
            // The net profit line is bold, and the print time follows at the foot of the report.
            e.bold(true).lr("LABA BERSIH", Money.dots(r.netProfit)).bold(false)
            e.center("Dicetak ${Fmt.dateTime(System.currentTimeMillis())}")
            e.cut()
            e.bytes()
        }
    }
}
