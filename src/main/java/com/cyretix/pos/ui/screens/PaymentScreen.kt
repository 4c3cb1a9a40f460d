/*
 * Drives checkout for one order: it loads the order, its non-void lines, the payment methods,
 * shift, company and customer, then collects tenders until nothing remains due and posts them.
 * PaymentScreen keeps all transaction state in remembered Compose state and passes those holders
 * to the private top-level helpers. key edits the typed amount, addTender checks and appends a
 * tender, limitFor caps deposit and point methods by the customer's balance, and finish saves the
 * payment off the main thread. Once a successful finish stores the paid order, the next
 * composition shows PaidView instead of the payment panes. Before paying, a closed order or a
 * required but missing shift replaces the screen with a message or the opening-cash form.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyretix.pos.App
import com.cyretix.pos.data.Company
import com.cyretix.pos.data.Customer
import com.cyretix.pos.data.ItemStatus
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.OrderStatus
import com.cyretix.pos.data.PayType
import com.cyretix.pos.data.PaymentMethod
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Calc
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.license.Feature
import com.cyretix.pos.print.PrintService
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Centered
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.SecondaryButton
import com.cyretix.pos.ui.isWide
import com.cyretix.pos.ui.load

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// --- pembayaran --------------------------------------------------------------

/** Ringkasan pesanan + rincian harga serta panel pembayaran. Uang masuk
 *  boleh merangkap beberapa cara bayar sampai sisa = 0. */
@Composable
fun PaymentScreen(orderId: Long, back: () -> Unit, done: () -> Unit) {
    val scope = rememberCoroutineScope()
    val repo = App.repo
    // Loaded with orderId as its key. Until it arrives the value is null, and the guard below
    // renders an empty Centered box.
    val order by load(orderId) { repo.order(orderId) }
    // Voided items are dropped so the summary lists only lines that still count. The totals come
    // from the stored order fields, not from this list.
    val lines by load(orderId) { repo.orderItems(orderId).filter { it.status != ItemStatus.VOID } }
    // Types 2 and 3, the deposit and point methods in limitFor, are offered only when the MEMBER
    // feature is present.
    val methods by load { repo.paymentMethods(true).filter { App.has(Feature.MEMBER) || (it.type != PayType.DEPOSIT && it.type != PayType.POINTS) } }
    // A null shift means none is open, which blocks payment only when the company requires shifts.
    val shift by load { repo.currentShift() }
    val company by load { repo.company() }
    // Kept as a State object rather than a delegated value, so the top-level limitFor and
    // addTender read the customer at call time. The load is keyed by the order's customerId, so
    // attaching a customer reloads it.
    val customerState = load(order?.customerId) { repo.customer(order?.customerId) }
    val customer by customerState
    // Supplies the point value. With no customer or no member type it stays null and the default
    // of 100 applies below.
    val memberType by load(customer?.memberTypeId) { repo.memberType(customer?.memberTypeId) }

    // State transaksi.
    val tenders = remember { mutableStateListOf<Repo.Tender>() }
    // Null until the methods load. The line after the guard picks a default once.
    var method by remember { mutableStateOf<PaymentMethod?>(null) }
    // Keypad digits are held as text so key can append, trim and cut them. The whole State is
    // shared with key and addTender.
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    // Once set, the next composition shows PaidView and stops rendering the payment panes.
    val paidState = remember { mutableStateOf<Order?>(null) }  // order yang sudah lunas
    val paid by paidState
    // True while finish is saving, so a second Bayar tap returns early instead of posting the
    // tenders twice.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    // Passed whole to openShift so it can read the amount entered in OpeningCash.
    val openingCashState = remember { mutableStateOf(0L) }
    var openingCash by openingCashState
    // Names the open dialog, with null meaning none. Each dialog's dismiss callback sets it back
    // to null.
    var sub by remember { mutableStateOf<String?>(null) }    // dialog 'customer','discount','info'

    // Copied to local vals so the null checks below smart-cast them for the rest of the function.
    val o = order; val c = company; val ms = methods
    if (o == null || c == null || ms == null) { Centered { }; return }
    // Prefers the first cash method, else the first method of any type. An empty list leaves it
    // null, and then Bayar does nothing.
    if (method == null) { method = ms.firstOrNull { it.type == PayType.CASH } ?: ms.firstOrNull() }

    // Checked before the order status, since a paid order must still show its paid summary.
    paid?.let { f ->
        PaidView(f, { scope.launch { printPaidReceipt(repo, f) } }, done); return
    }
    // An order that is no longer OPEN cannot be paid here; the only action is going back.
    if (o.status != OrderStatus.OPEN) { Centered { Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("Order sudah ${o.status}"); PrimaryButton("Kembali") { back() } } }; return }
    // Shift bila diwajibkan.
    if (c.requireShift && shift == null) {
        // The shift form replaces the whole screen. openShift runs through App.io with a success
        // message, and Batal leaves the screen.
        Centered { Panel(Modifier.widthIn(max = 420.dp).padding(16.dp)) { OpeningCash(openingCash, { openingCash = it }) { App.io(scope, "Shift dibuka") { openShift(repo, openingCashState) } }; SecondaryButton("Batal", modifier = Modifier.fillMaxWidth().padding(12.dp)) { back() } } }
        return
    }

    // Amount is the part of each tender that counts against the bill, while tendered is what the
    // customer handed over.
    val applied = tenders.sumOf { it.amount }
    val remaining = (o.total - applied).coerceAtLeast(0L)
    // Change is the cash handed over beyond what was applied. Example: a total of 75,000 with one
    // cash tender of 100,000 gives amount 75,000, tendered 100,000, remaining 0 and change 25,000.
    val change = (tenders.sumOf { it.tendered } - applied).coerceAtLeast(0L)
    // Rupiah value of one point. A missing member type falls back to 100, and the floor of 1 keeps
    // the value from being zero or negative.
    val pointValue = (memberType?.pointValue ?: 100L).coerceAtLeast(1L)
    // Empty or non-numeric input reads as 0, which Bayar treats as a request to pay the whole
    // remaining amount.
    val typed = input.toLongOrNull() ?: 0L

    // simpan semua pembayaran lalu tandai order lunas
    fun finish() = finish(scope, busyState, repo, orderId, tenders, c, paidState)
    // sisa saldo deposit/poin pelanggan untuk metode ini; null bila tanpa batas
    fun limitFor(m: PaymentMethod): Long? {
        // With no customer, no balance line is shown. addTender calls the top-level limitFor
        // directly, and there a missing customer yields a limit of zero or less.
        if (customer == null) return null
        // Delegates to the top-level limitFor, which subtracts the same-type tenders already added
        // from the customer's balance.
        return limitFor(tenders, pointValue, customerState, m)
    }
    // tambah satu baris bayar: bagian pelunasan dibatasi sisa tagihan dan saldo metode
    fun addTender(m: PaymentMethod, amount: Long) =
        addTender(remaining, scope, tenders, o, busyState, repo, orderId, c, paidState, pointValue, customerState, inputState, m, amount)
    // Binds the shared input state so keypad lambdas only pass the key label.
    fun key(k: String) = key(inputState, k)

    // Ringkasan pesanan di kiri; layar sempit: ditumpuk di bawah panel bayar.
    val summary: @Composable (Modifier) -> Unit = { m ->
        Column(Modifier.then(m).background(C.surface).padding(12.dp)) {
            Text(o.title, style = MaterialTheme.typography.titleLarge)
            Text("Invoice #${o.number} · ${o.guests} tamu", color = C.muted)
            Text("Pelayan ${o.waiter} · ${Fmt.dateTime(o.createdAt)}", color = C.muted)
            // Shown only once a customer is attached, with the member type name appended when it
            // is known.
            customer?.let { c0 -> Text(c0.name + (memberType?.let { " · " + it.name } ?: "") + " · ${c0.points} poin · deposit ${Money.rp(c0.deposit)}", color = C.blue, fontWeight = FontWeight.SemiBold) }
            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = C.line)
            // Each row is quantity and name on the left, and the line total on the right.
            for (l in lines ?: emptyList()) Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) { Text("${l.qty}  ${l.name}", Modifier.weight(1f)); Text(Money.rp(l.lineTotal)) }
            HorizontalDivider(Modifier.padding(vertical = 8.dp), color = C.line)
            // Uses the shared totals block so this breakdown matches the order screen.
            OrderTotals(o, c)
        }
    }

    // Panel bayar di kanan.
    val payPane: @Composable (Modifier, Boolean) -> Unit = { m, compact ->
        Column(Modifier.then(m).background(C.surface)) {
            // total + sisa, dibayar + kembalian
            Row(Modifier.fillMaxWidth().border(1.dp, C.line)) {
                // Sisa turns green exactly when remaining reaches 0.
                InfoCell("Total", Money.rp(o.total), C.ink, Modifier.weight(1f)); InfoCell("Sisa", Money.rp(remaining), if (remaining == 0L) C.green else C.red, Modifier.weight(1f))
            }
            Row(Modifier.fillMaxWidth().border(1.dp, C.line)) {
                InfoCell("Dibayar", Money.rp(applied), C.ink, Modifier.weight(1f)); InfoCell("Kembali", Money.rp(change), C.green, Modifier.weight(1f))
            }
            // strip metode bayar (scroll)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).background(C.surface2)) {
                for (m0 in ms) {
                    // Selection is matched by id, so a reloaded method object with the same id
                    // stays selected.
                    val sel = method?.id == m0.id
                    // Deposit and points draw on a customer's balance, so their tabs are greyed
                    // out and not clickable until a customer is attached.
                    val disabled = (m0.type == PayType.DEPOSIT || m0.type == PayType.POINTS) && customer == null
                    Column(Modifier.widthIn(min = 96.dp).border(0.5.dp, C.line).clickable(enabled = !disabled) { method = m0 }, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(m0.name, Modifier.padding(horizontal = 12.dp, vertical = 12.dp), color = if (disabled) C.faint else if (sel) C.green else C.ink, fontWeight = if (sel) FontWeight.ExtraBold else FontWeight.Medium, maxLines = 1)
                        // A green underline marks the selected method; the others keep a
                        // transparent bar of the same size so the tab heights match.
                        Box(Modifier.width(72.dp).height(3.dp).background(if (sel) C.green else Color.Transparent))
                    }
                }
            }
            // pembayaran yang sudah dimasukkan
            tenders.forEachIndexed { i, t ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t.method.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold); Text(Money.rp(t.tendered))
                    // Removes that tender by index. Remaining and change are recomputed on the
                    // next composition because tenders is a snapshot list.
                    Box(Modifier.size(36.dp).clickable { tenders.removeAt(i) }, contentAlignment = Alignment.Center) { Icon(Icons.Filled.Close, "Hapus", tint = C.muted) }
                }
            }
            // saldo fitur pada metode terpilih
            method?.let { m0 -> limitFor(m0)?.let { cap -> Text("Saldo ${m0.name}: " + Money.rp(cap.coerceAtLeast(0L)), Modifier.padding(horizontal = 12.dp, vertical = 4.dp), color = C.blue, fontWeight = FontWeight.SemiBold) } }
            // pecahan cepat untuk pembayaran tunai
            val cash = method
            // Quick-cash buttons appear only for a cash method while something is still due. Each
            // adds a cash tender of that amount immediately.
            if (cash != null && cash.type == PayType.CASH && remaining > 0) {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A suggestion equal to the remaining amount is labelled as exact money
                    // instead of as a sum.
                    for (q in Calc.quickCash(remaining)) { Box(Modifier.background(C.lime).clickable { addTender(cash, q) }.padding(horizontal = 12.dp, vertical = 10.dp)) { Text(if (q == remaining) "Uang pas" else Money.rp(q), color = C.on(C.lime), fontWeight = FontWeight.Bold) } }
                }
            }
            // nominal diterima, keypad dan tombol samping
            Row(Modifier.fillMaxWidth().background(C.dark).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text((method?.name ?: "") + " diterima", Modifier.weight(1f), color = Color.White, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // With nothing typed, the display shows the remaining amount in grey, which is
                // also what Bayar will charge.
                Text(if (typed > 0) Money.rp(typed) else Money.rp(remaining), color = if (typed > 0) Color.White else Color(0xFFBDBDBD), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }
            // In compact mode the pane sits inside a vertically scrolled column, so the keypad
            // gets a fixed height of five key rows (5 × 54dp = 270dp) instead of a weight share.
            val keyH = if (compact) 54.dp else 64.dp
            Row(Modifier.fillMaxWidth().then(if (compact) Modifier.height(keyH * 5) else Modifier.weight(1f))) {
                Column(Modifier.weight(3f).fillMaxHeight()) {
                    // Five rows of three keys. 00 and 000 append several zeros at once, and Pas
                    // fills in the remaining amount.
                    for (row in listOf(listOf("7", "8", "9"), listOf("4", "5", "6"), listOf("1", "2", "3"), listOf("0", "00", "000"), listOf("⌫", "C", "Pas"))) {
                        Row(Modifier.fillMaxWidth().weight(1f)) {
                            // Pas bypasses key and writes the remaining amount directly, so it
                            // skips the zero trimming and the 11-character cut.
                            for (k in row) PayKey(k, Modifier.weight(1f).fillMaxHeight()) { if (k == "Pas") input = remaining.toString() else key(k) }
                        }
                    }
                }
                Column(Modifier.weight(1.2f).fillMaxHeight()) {
                    SideKey("Pelanggan", C.lime, Modifier.weight(1f)) { sub = "customer" }
                    // The discount key appears only when the user holds Perm.DISCOUNT.
                    if (App.can(Perm.DISCOUNT)) SideKey("Diskon", C.yellow, Modifier.weight(1f)) { sub = "discount" }
                    // Opens the cash drawer without recording any payment.
                    SideKey("Laci", C.deepOrange, Modifier.weight(1f)) { scope.launch { openCashDrawer(repo) } }
                    // Weight 2 makes the pay key twice as tall as each weight-1 side key.
                    SideKey(if (busy) "Proses…" else "Bayar", C.brick, Modifier.weight(2f)) {
                        val pm = method
                        if (pm != null) {
                            // A fully covered bill with at least one tender is submitted.
                            // Otherwise the typed amount, or the whole remaining amount when
                            // nothing is typed, becomes a new tender for the selected method, and
                            // that tender may itself submit if it covers the bill.
                            if (remaining == 0L && tenders.isNotEmpty()) finish()
                            else addTender(pm, if (typed > 0L) typed else remaining)
                        }
                    }
                }
            }
        }
    }

    // The top bar sits above the body, and the body layout switches on screen width.
    Column(Modifier.fillMaxSize()) {
        // bar atas: kembali, Pembayaran, Tagihan, Info
        Row(Modifier.fillMaxWidth().height(52.dp)) {
            Box(Modifier.width(56.dp).fillMaxHeight().background(C.teal).clickable(onClick = back), contentAlignment = Alignment.Center) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali", tint = C.on(C.teal)) }
            BarCell("Pembayaran", C.indigo, Modifier.weight(1.4f))
            // Prints the bill for the order without changing its payment state.
            BarCell("Tagihan", C.pink, Modifier.weight(1f)) { scope.launch { printInvoice(repo, orderId) } }
            BarCell("Info", C.purple, Modifier.weight(1f)) { sub = "info" }
        }
        // Wide screens place the summary and pay pane side by side at a 0.9 to 1.3 split. Narrow
        // screens stack the pay pane above the summary in one scrolling column and pass compact as
        // true.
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

/** Opening cash for a new shift, shown when the shop requires an open shift. */
@Composable
fun OpeningCash(value: Long, onChange: (Long) -> Unit, onOpen: () -> Unit) {
    Text("Shift kas belum dibuka", style = MaterialTheme.typography.headlineSmall)
    Text("Buka shift dulu agar penjualan tunai tercatat ke laci.", color = C.muted)
    Spacer(Modifier.height(14.dp))
    // The amount goes out through onChange; the caller holds it and reads it when onOpen fires.
    MoneyField("Modal awal di laci", value, onChange)
    Spacer(Modifier.height(12.dp))
    PrimaryButton("Buka shift", Modifier.fillMaxWidth()) { onOpen() }
}

/* ---------- leaf composables ---------- */

@Composable
private fun InfoCell(label: String, value: String, color: Color, modifier: Modifier) {
    // The label takes the free width, so the value is pushed to the right edge.
    Row(modifier = modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(label, color = C.muted, modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.titleLarge, color = color, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * The RowScope receiver means BarCell can only be called inside a Row, where callers pass weight
 * modifiers.
 */
@Composable
private fun RowScope.BarCell(label: String, color: Color, modifier: Modifier, onClick: (() -> Unit)? = null) {
    // Clickable only when onClick is given, so the plain title cell has no click target.
    val m = modifier.fillMaxHeight().background(color).let { mm -> if (onClick != null) mm.clickable(onClick = onClick) else mm }
    Box(modifier = m, contentAlignment = Alignment.Center) {
        Text(label, style = MaterialTheme.typography.titleSmall, color = C.on(color), fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Compact themed numpad key. */
@Composable
private fun PayKey(k: String, modifier: Modifier, onClick: () -> Unit) {
    // The three control keys share a darker background and smaller text than the digit keys.
    val special = k == "Pas" || k == "C" || k == "⌫"
    val bg = if (special) C.surface2 else C.surface
    Box(modifier = modifier.background(bg).border(0.5.dp, C.line)
        .clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        // Backspace shows an icon and C shows the word Hapus. Every other label is shown as is.
        if (k == "⌫") Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Hapus angka", tint = C.ink)
        else Text(if (k == "C") "Hapus" else k, color = C.on(bg),
            fontSize = if (special) 17.sp else 24.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Themed side action button. */
@Composable
private fun ColumnScope.SideKey(label: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    // Fills the column width; the caller's weight decides its height share.
    Box(modifier = modifier.fillMaxWidth().background(color).border(0.5.dp, Color.White)
        .clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(label, color = C.on(color), fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium, maxLines = 1)
    }
}

// Paid view: shows the change, the points earned and the print and done actions.
@Composable private fun PaidView(order: Order, onPrint: () -> Unit, onDone: () -> Unit) {
    Centered {
        Column(
            Modifier.background(C.surface).padding(32.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Filled.CheckCircle, null, modifier = Modifier.size(72.dp), tint = C.green)
            Spacer(Modifier.height(10.dp))
            Text("Lunas", style = MaterialTheme.typography.headlineMedium)
            Text("#${order.number} · ${Money.rp(order.total)}", color = C.muted)
            Spacer(Modifier.height(24.dp))
            Text("Kembalian", color = C.muted)
            // The change comes from the saved order returned by payOrder, not from the screen's
            // tenders.
            Text(Money.rp(order.change), fontSize = 54.sp, fontWeight = FontWeight.Bold, color = C.green)
            // Earned points are shown only when positive.
            if (order.pointsEarned > 0)
                Text("+${order.pointsEarned} poin untuk ${order.customerName}", color = C.blue, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(28.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // onPrint prints the receipt again on demand, and Selesai calls done.
                GhostButton("Cetak struk", icon = Icons.Filled.Print, onClick = onPrint)
                PrimaryButton("Selesai", Modifier.width(180.dp), color = C.payGreen, onClick = onDone)
            }
        }
    }
}

/**
 * A card-style button with a label and a smaller subtitle. When active, the background turns ink
 * with an ink border and the subtitle switches to muted2.
 */
@Composable private fun TenderBtn(
    modifier: Modifier, active: Boolean, label: String, sub: String, color: Color, onClick: () -> Unit,
) {
    Surface(
        onClick = onClick, modifier = modifier.height(76.dp), shape = RoundedCornerShape(10.dp),
        color = if (active) C.ink else C.surface,
        border = if (active) androidx.compose.foundation.BorderStroke(1.5.dp, C.ink) else null,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.Center) {
            Text(label, color = color, fontWeight = FontWeight.Bold)
            Text(sub, fontSize = 11.sp, color = if (active) C.muted2 else C.muted)
        }
    }
}

private fun key(input: MutableState<String>, k: String) {
    // Backspace drops one character and C clears. Any other label is appended, leading zeros are
    // stripped and the text is cut to 11 characters. Example: "" plus "000" gives "", so the
    // amount never starts with zero, and "5" plus "000" gives "5000". Eleven digits stay below
    // Long.MAX_VALUE, so the screen's toLongOrNull never overflows to null.
    input.value = when (k) {
        "⌫" -> input.value.dropLast(1)
        "C" -> ""
        else -> (input.value + k).trimStart('0').take(11)
    }
}

// Remaining deposit (type 2) or point value (type 3) after the tenders already added; null means unlimited.
private fun limitFor(tenders: SnapshotStateList<Repo.Tender>, pointValue: Long, customerState: State<Customer?>, m: PaymentMethod): Long? = when (m.type) {
    // Deposit left is the customer's deposit minus the amounts of deposit tenders already added. A
    // missing customer counts as 0, so the result is never positive.
    PayType.DEPOSIT -> (customerState.value?.deposit ?: 0L) - tenders.filter { x -> x.method.type == PayType.DEPOSIT }.sumOf { x -> x.amount }
    // Points convert to money at pointValue each. Example: 30 points at 100 gives 3,000; with a
    // 1,000 points tender already added, 2,000 remains.
    PayType.POINTS -> (customerState.value?.points ?: 0L) * pointValue - tenders.filter { x -> x.method.type == PayType.POINTS }.sumOf { x -> x.amount }
    else -> null
}

/**
 * Submits all tenders and marks the order paid. On success, finished receives the saved order that
 * PaidView shows.
 */
private fun finish(scope: CoroutineScope, busy: MutableState<Boolean>, repo: Repo, orderId: Long, tenders: SnapshotStateList<Repo.Tender>, co: Company, finished: MutableState<Order?>) {
    // Guards against a second submit while one is still running.
    if (busy.value) return
    busy.value = true
    scope.launch {
        // payOrder runs on the IO dispatcher. Any exception is captured in r instead of escaping
        // the coroutine.
        val r = runCatching { withContext(Dispatchers.IO) { payOrder(repo, orderId, tenders) } }
        // Reset before branching, so a failure leaves the pay key usable again.
        busy.value = false
        // The exception message is shown as a toast.
        r.onFailure { App.toast(scope, "Gagal: ${it.message}") }
        // A failure or null result stops here and leaves the tenders in place for another attempt.
        val f = r.getOrNull() ?: return@launch
        // Called only after a successful save, before the screen switches to the paid view.
        App.bump()
        finished.value = f
        // The drawer opens when any tender is cash or uses a method flagged to open it.
        val drawer = tenders.any { t -> t.method.type == PayType.CASH || t.method.openDrawer }
        // Without auto-print, only the drawer is opened. A non-null string from PrintService is
        // shown as a toast.
        if (!co.autoPrintReceipt) { if (drawer) PrintService.openDrawer(repo)?.let { App.toast(scope, it) }; return@launch }
        // With auto-print, the receipt is printed and the drawer flag is passed with it.
        PrintService.receipt(repo, f.id, openDrawer = drawer)?.let { App.toast(scope, it) }
    }
}

/**
 * Checks one tender and appends it. When the tender covers what is left, this call also submits
 * the order.
 */
private fun addTender(
    remaining: Long, scope: CoroutineScope, tenders: SnapshotStateList<Repo.Tender>, o: Order,
    busy: MutableState<Boolean>, repo: Repo, orderId: Long, co: Company, finished: MutableState<Order?>,
    pointValue: Long, customer: State<Customer?>, input: MutableState<String>,
    m: PaymentMethod, amount: Long,
) {
    // Zero or negative amounts are ignored, for example Bayar with nothing typed and nothing
    // remaining.
    if (amount <= 0) return
    // When nothing is due, no tender is added and the order is submitted instead.
    if (remaining <= 0) { finish(scope, busy, repo, orderId, tenders, co, finished); return }
    val limit = limitFor(tenders, pointValue, customer, m)
    // A limit of zero or below blocks deposit and points. With no customer the limit also comes
    // out zero or negative, so the message asks for a customer first.
    if (limit != null && limit <= 0L) {
        App.toast(scope, if (customer.value == null) "Pasang pelanggan/member dulu" else "Saldo ${m.name} tidak cukup")
        return
    }
    if (m.type != PayType.CASH && amount > remaining) {
        // Only cash may exceed the remaining amount; other methods are capped at what is due.
        App.toast(scope, "${m.name} tidak boleh melebihi sisa tagihan")
        return
    }
    // Applied is the smallest of the amount, what is due and the balance. Example: remaining
    // 50,000 with a deposit tender of 50,000 and a limit of 20,000 applies 20,000 and leaves
    // 30,000 for another method.
    val apply = minOf(amount, minOf(remaining, limit ?: Long.MAX_VALUE))
    // Cash records the full handed-over amount as tendered so the change can be derived; other
    // methods record only the applied part.
    tenders.add(Repo.Tender(m, apply, if (m.type == PayType.CASH) amount else apply))
    // Cleared so the next tender starts from an empty input.
    input.value = ""
    // Recomputed from the list because the remaining value passed in dates from before this
    // tender.
    val applied = tenders.sumOf { it.amount }
    // A tender that covers the total submits immediately.
    if (o.total - applied <= 0L) finish(scope, busy, repo, orderId, tenders, co, finished)
}

/** Rincian harga pesanan seperti yang disimpan recalc (juga di layar order). */
@Composable
internal fun OrderTotals(o: Order, c: Company) {
    // Optional lines appear only when their amounts are nonzero, and the total row is always shown
    // in bold.
    KV("Subtotal", Money.rp(o.subtotal))
    // The discount is shown as a negative green amount with its name.
    if (o.discAmt > 0) KV("Diskon ${o.discName}", "-" + Money.rp(o.discAmt), valueColor = C.green)
    if (o.serviceAmt > 0) KV("Service ${Fmt.pct(o.serviceRate)}", Money.rp(o.serviceAmt))
    // The tax label uses the company's tax name and adds "(termasuk)" when tax is included in
    // prices.
    if (o.taxAmt > 0) KV("${c.taxName} ${Fmt.pct(o.taxRate)}${if (o.taxIncluded) " (termasuk)" else ""}", Money.rp(o.taxAmt))
    if (o.deliveryFee > 0) KV("Ongkir", Money.rp(o.deliveryFee))
    // Rounding can be negative, so it is checked with != 0 rather than > 0.
    if (o.rounding != 0L) KV("Pembulatan", Money.rp(o.rounding))
    KV("Total", Money.rp(o.total), bold = true)
}
