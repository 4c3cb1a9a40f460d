package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyretix.pos.App
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.PaymentMethod
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Calc
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.license.Feature
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Centered
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.SecondaryButton
import com.cyretix.pos.ui.isWide
import com.cyretix.pos.ui.load

import kotlinx.coroutines.launch

// --- pembayaran --------------------------------------------------------------

/** Ringkasan pesanan + rincian harga serta panel pembayaran. Uang masuk
 *  boleh merangkap beberapa cara bayar sampai sisa = 0. */
@Composable
fun PaymentScreen(orderId: Long, back: () -> Unit, done: () -> Unit) {
    val scope = rememberCoroutineScope()
    val repo = App.repo
    val order by load(orderId) { repo.order(orderId) }
    // Lines with status 9 are left out of the summary.
    val lines by load(orderId) { repo.orderItems(orderId).filter { it.status != 9 } }
    // Types 2 and 3, the point and deposit methods in limitFor, are offered only when the MEMBER
    // feature is present.
    val methods by load { repo.paymentMethods(true).filter { App.has(Feature.MEMBER) || (it.type != 2 && it.type != 3) } }
    val shift by load { repo.currentShift() }
    val company by load { repo.company() }
    // These loads are keyed by id, so they refetch when a different customer or member type is
    // attached.
    val customer by load(order?.customerId) { repo.customer(order?.customerId) }
    val memberType by load(customer?.memberTypeId) { repo.memberType(customer?.memberTypeId) }

    // State transaksi.
    val tenders = remember { mutableStateListOf<Repo.Tender>() }
    var method by remember { mutableStateOf<PaymentMethod?>(null) }
    var input by remember { mutableStateOf("") }
    var paid by remember { mutableStateOf<Order?>(null) }  // order yang sudah lunas
    var busy by remember { mutableStateOf(false) }
    var openingCash by remember { mutableStateOf(0L) }
    var sub by remember { mutableStateOf<String?>(null) }    // dialog 'customer','discount','info'

    val o = order; val c = company; val ms = methods
    // Nothing is drawn until the order, company and method list have all loaded.
    if (o == null || c == null || ms == null) { Centered { }; return }
    // Type 0 is preferred, the same type the quick-cash strip uses. Otherwise the first method is
    // used. This is set only while still null, so the user's later choice is kept.
    if (method == null) { method = ms.firstOrNull { it.type == 0 } ?: ms.firstOrNull() }

    // This check comes before the status check. The paid view then stays shown whatever status the
    // reloaded order has.
    paid?.let { f ->
        PaidView(f, { scope.launch { repo.billing(f.id) } }, done); return
    }
    if (o.status != "OPEN") { Centered { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("Order sudah ${o.status}"); PrimaryButton("Kembali") { back() } } }; return }
    // Shift bila diwajibkan.
    if (c.requireShift && shift == null) {
        Centered { Panel(Modifier.widthIn(max = 420.dp).padding(16.dp)) { OpeningCash(openingCash, { openingCash = it }) { scope.launch { repo.openShift(openingCash) } }; SecondaryButton("Batal", modifier = Modifier.fillMaxWidth().padding(12.dp)) { back() } } }
        return
    }

    val applied = tenders.sumOf { it.amount }
    // Both values are clamped at zero, so overpayment never shows a negative remaining balance or
    // negative change.
    val remaining = (o.total - applied).coerceAtLeast(0L)
    val change = (tenders.sumOf { it.tendered } - applied).coerceAtLeast(0L)
    // The default is 100 per point. It is kept at least 1 so a zero or negative setting never
    // wipes out or flips the sign of the point balance.
    val pointValue = (memberType?.pointValue ?: 100L).coerceAtLeast(1L)
    // Empty or non-numeric input, or a number too large for a Long, reads as 0. Zero means
    // "nothing typed", so Bayar falls back to the remaining amount.
    val typed = input.toLongOrNull() ?: 0L

    // simpan semua pembayaran lalu tandai order lunas
    fun finish() {
        scope.launch {
            busy = true
            try {
                // A copy of the list is charged, so removing a row while the call runs doesn't
                // change what is sent.
                repo.charge(orderId, tenders.toList(), c)
                paid = repo.order(orderId)
            } finally {
                // The flag is cleared even when the charge throws, so Bayar can be pressed again
                // to retry.
                busy = false
            }
        }
    }
    // sisa saldo poin/deposit pelanggan untuk metode ini; null bila tanpa batas
    fun limitFor(m: PaymentMethod): Long? {
        // Without a customer there is no cap. The method strip disables types 2 and 3 in that
        // case, so they can't be picked.
        val cu = customer ?: return null
        // Tenders already entered with the same method are subtracted. Repeated entries therefore
        // can't spend the same points or deposit twice.
        val used = tenders.filter { it.method.id == m.id }.sumOf { it.amount }
        return when (m.type) {
            2 -> cu.points * pointValue - used
            3 -> cu.deposit - used
            else -> null
        }
    }
    // tambah satu baris bayar: bagian pelunasan dibatasi saldo metode
    fun addTender(m: PaymentMethod, amount: Long) {
        // Only the part up to the remaining balance counts toward payment. The full amount stays
        // in `tendered`, so the excess shows as change. Example: remaining 87.000, cash 100.000
        // gives amount 87.000, tendered 100.000, change 13.000.
        val part = minOf(remaining, amount)
        if (part <= 0) return
        val cap = limitFor(m)
        // For points and deposit the applied part is cut to the customer's balance, which is never
        // negative. The rest stays unpaid. Example: 300 points at pointValue 100 gives a cap of
        // 30.000, so paying 50.000 applies 30.000.
        val portion = if (cap == null || cap >= part) part else cap.coerceAtLeast(0L)
        if (portion <= 0) return
        tenders += Repo.Tender(m, portion, amount)
        input = ""
        // The sum is recomputed here because `remaining` was captured before this tender was
        // added. Covering the total finishes the order without another press.
        if (tenders.sumOf { it.amount } >= o.total) finish()
    }
    fun key(k: String) {
        input = when (k) {
            "⌫" -> input.dropLast(1)
            "C" -> ""
            else -> input + k
        }
    }

    // Ringkasan pesanan di kiri; layar sempit: ditumpuk di bawah panel bayar.
    val summary: @Composable (Modifier) -> Unit = { m ->
        Column(Modifier.then(m).background(C.surface).padding(12.dp)) {
            Text(o.title, style = MaterialTheme.typography.titleLarge)
            Text("Invoice #${o.number} · ${o.guests} tamu", color = C.muted)
            Text("Pelayan ${o.waiter} · ${Fmt.dateTime(o.createdAt)}", color = C.muted)
            customer?.let { c0 -> Text(c0.name + (memberType?.let { " · " + it.name } ?: "") + " · ${c0.points} poin · deposit ${Money.rp(c0.deposit)}", color = C.blue, fontWeight = FontWeight.SemiBold) }
            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = C.line)
            for (l in lines ?: emptyList()) Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) { Text("${l.qty}  ${l.name}", Modifier.weight(1f)); Text(Money.rp(l.lineTotal)) }
            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = C.line)
            KV("Subtotal", Money.rp(o.subtotal))
            if (o.discAmt > 0) KV("Diskon ${o.discName}", "-" + Money.rp(o.discAmt), valueColor = C.green)
            if (o.serviceAmt > 0) KV("Service ${Fmt.pct(o.serviceRate)}", Money.rp(o.serviceAmt))
            if (o.taxAmt > 0) KV("${c.taxName} ${Fmt.pct(o.taxRate)}${if (o.taxIncluded) " (termasuk)" else ""}", Money.rp(o.taxAmt))
            if (o.deliveryFee > 0) KV("Ongkir", Money.rp(o.deliveryFee))
            if (o.rounding != 0L) KV("Pembulatan", Money.rp(o.rounding))
            KV("Total", Money.rp(o.total), bold = true)
        }
    }

    // Panel bayar di kanan.
    val payPane: @Composable (Modifier, Boolean) -> Unit = { m, compact ->
        Column(Modifier.then(m).background(C.surface)) {
            // total + sisa, dibayar + kembalian
            Row(Modifier.fillMaxWidth().border(1.dp, C.line)) {
                InfoCell("Total", Money.rp(o.total), C.ink, Modifier.weight(1f)); InfoCell("Sisa", Money.rp(remaining), if (remaining == 0L) C.green else C.red, Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth().border(1.dp, C.line)) {
                InfoCell("Dibayar", Money.rp(applied), C.ink, Modifier.weight(1f)); InfoCell("Kembali", Money.rp(change), C.green, Modifier.weight(1f))
            }
            // strip metode bayar (scroll)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).background(C.surface2)) {
                for (m0 in ms) {
                    val sel = method?.id == m0.id
                    // Point and deposit methods can't be selected until a customer is attached.
                    val disabled = (m0.type == 2 || m0.type == 3) && customer == null
                    Column(Modifier.widthIn(min = 96.dp).border(0.5.dp, C.line).clickable(enabled = !disabled) { method = m0 }, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(m0.name, Modifier.padding(horizontal = 12.dp, vertical = 12.dp), color = if (disabled) C.faint else if (sel) C.green else C.ink, fontWeight = if (sel) FontWeight.ExtraBold else FontWeight.Medium, maxLines = 1)
                        Box(Modifier.width(72.dp).height(3.dp).background(if (sel) C.green else Color.Transparent))
                    }
                }
            }
            // pembayaran yang sudah dimasukkan
            tenders.forEachIndexed { i, t ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t.method.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold); Text(Money.rp(t.tendered))
                    // Removing a row by index recomputes the remaining balance, amount paid and
                    // change on the next composition.
                    Box(Modifier.size(36.dp).clickable { tenders.removeAt(i) }, contentAlignment = Alignment.Center) { Icon(Icons.Filled.Close, "Hapus", tint = C.muted) }
                }
            }
            // saldo fitur pada metode terpilih
            method?.let { m0 -> limitFor(m0)?.let { cap -> Text("Saldo ${m0.name}: " + Money.rp(cap.coerceAtLeast(0L)), Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = C.blue, fontWeight = FontWeight.SemiBold) } }
            // pecahan cepat untuk pembayaran tunai
            val cash = method
            // Quick amounts are shown only for type 0 and only while something is still owed.
            if (cash != null && cash.type == 0 && remaining > 0) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A quick amount equal to the remaining balance is labelled as exact payment.
                    for (q in Calc.quickCash(remaining)) { Box(Modifier.background(C.lime).clickable { addTender(cash, q) }.padding(horizontal = 12.dp, vertical = 10.dp)) { Text(if (q == remaining) "Uang pas" else Money.rp(q), color = C.on(C.lime), fontWeight = FontWeight.Bold) } }
                }
            }
            // nominal diterima, keypad dan tombol samping
            Row(Modifier.fillMaxWidth().background(C.dark).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text((method?.name ?: "") + " diterima", Modifier.weight(1f), color = Color.White, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // When nothing is typed the remaining balance is shown greyed, because that is
                // what Bayar will tender.
                Text(if (typed > 0) Money.rp(typed) else Money.rp(remaining), color = if (typed > 0) Color.White else Color(0xFFBDBDBD), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }
            val keyH = if (compact) 54.dp else 64.dp
            // In the compact layout the pane sits inside a vertical scroll, where weight can't
            // fill space. It gets a fixed height of five key rows instead.
            Row(Modifier.fillMaxWidth().then(if (compact) Modifier.height(keyH * 5) else Modifier.weight(1f))) {
                Column(Modifier.weight(3f).fillMaxHeight()) {
                    for (row in listOf(listOf("7", "8", "9"), listOf("4", "5", "6"), listOf("1", "2", "3"), listOf("0", "00", "000"), listOf("⌫", "C", "Pas"))) {
                        Row(Modifier.fillMaxWidth().weight(1f)) {
                            // "Pas" fills in the remaining balance as text, so it can still be
                            // edited before paying.
                            for (k in row) PayKey(k, Modifier.weight(1f).fillMaxHeight()) { if (k == "Pas") input = remaining.toString() else key(k) }
                        }
                    }
                }
                Column(Modifier.weight(1.2f).fillMaxHeight()) {
                    SideKey("Pelanggan", C.lime, Modifier.weight(1f)) { sub = "customer" }
                    if (App.can(Perm.DISCOUNT)) SideKey("Diskon", C.yellow, Modifier.weight(1f)) { sub = "discount" }
                    SideKey("Laci", C.deepOrange, Modifier.weight(1f)) { scope.launch { repo.openDrawer() } }
                    SideKey(if (busy) "Proses…" else "Bayar", C.brick, Modifier.weight(2f)) {
                        val pm = method
                        if (pm != null) {
                            // With nothing left to pay and tenders present, Bayar only retries
                            // finishing. This path is for when the automatic finish failed.
                            if (remaining == 0L && tenders.isNotEmpty()) finish()
                            else addTender(pm, if (typed > 0L) typed else remaining)
                        }
                    }
                }
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // bar atas: kembali, Pembayaran, Tagihan, Info
        Row(Modifier.fillMaxWidth().height(52.dp)) {
            Box(Modifier.width(56.dp).fillMaxHeight().background(C.teal).clickable(onClick = back), contentAlignment = Alignment.Center) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali", tint = C.on(C.teal)) }
            BarCell("Pembayaran", C.indigo, Modifier.weight(1.4f))
            BarCell("Tagihan", C.pink, Modifier.weight(1f)) { scope.launch { repo.billing(orderId) } }
            BarCell("Info", C.purple, Modifier.weight(1f)) { sub = "info" }
        }
        // On wide screens the summary and pay pane sit side by side. Otherwise the pay pane comes
        // first and the summary follows below it, both in one scroll.
        if (isWide()) Row(Modifier.fillMaxSize()) { summary(Modifier.weight(0.9f).fillMaxHeight().verticalScroll(rememberScrollState())); Box(Modifier.width(1.dp).fillMaxHeight().background(C.line)); payPane(Modifier.weight(1.3f).fillMaxHeight(), false) }
        else Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) { payPane(Modifier.fillMaxWidth(), true); summary(Modifier.fillMaxWidth()) }
    }

    // dialog kecil
    when (sub) {
        "info" -> AlertDialog({ sub = null }, { TextButton({ sub = null }) { Text("Tutup") } }, title = { }, text = { Column { KV("No", o.number); KV("Tipe", o.type.label); KV("Tamu", o.guests.toString()); if (o.note.isNotBlank()) KV("Catatan", o.note) } }, containerColor = C.surface)
        "discount" -> OrderDiscountDialog(o) { sub = null }
        "customer" -> CustomerPicker(o) { sub = null }
    }
}
