/*
 * Shows past receipts for a chosen period as a searchable list, with a side panel for the selected
 * receipt, plus the detail view that can reprint or void a receipt. The only shared state is
 * `selected`, the chosen receipt id, which a row click sets and the detail panel receives. On wide
 * screens the list and panel sit side by side; otherwise the panel replaces the list while a
 * receipt is selected. Period bounds come from `Range.bounds`, and loading goes through `load` and
 * `App.repo`.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.ItemStatus
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.OrderStatus
import com.cyretix.pos.data.Perm
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Choice
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.Pill
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.Range
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.isWide
import com.cyretix.pos.ui.load

/** Riwayat struk per periode: daftar, detail, cetak ulang, void/refund. */
@Composable
fun ReceiptsSection() {
    var range by remember { mutableStateOf(Range.TODAY) }
    var query by remember { mutableStateOf("") }
    val selected = remember { mutableStateOf<Long?>(null) }
    val now = System.currentTimeMillis()
    // Only the three fixed periods in the header are offered here, so the custom dates are always
    // 0 and are never read.
    val (from, to) = range.bounds(now, 0, 0)
    // The load is keyed on `from` and the raw query, so changing the period or typing reloads the
    // list, while the query itself is trimmed before the lookup.
    val receipts by load(from, query) { App.repo.receipts(from, to, query.trim()) }
    val list = receipts ?: emptyList()
    val sel = selected.value
    val wide = isWide()

    Column(Modifier.fillMaxSize()) {
        // The count includes every receipt, but the money figure sums only PAID ones; for example,
        // three receipts where one is VOID shows "3 struk" and the total of the other two.
        PageHeader("Riwayat struk", "${list.size} struk · ${Money.rp(list.filter { it.status == OrderStatus.PAID }.sumOf { it.total })}") {
            listOf(Range.TODAY, Range.YESTERDAY, Range.WEEK).forEach { r -> Choice(r.label, range == r) { range = r } }
        }
        Row(Modifier.fillMaxSize().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // On a narrow screen, selecting a receipt hides the list and search field, and the
            // panel takes the whole width.
            if (wide || sel == null) Column(Modifier.weight(1f)) {
                Field("Cari no / pelanggan / meja", query, { query = it })
                LazyColumn(Modifier.fillMaxSize()) {
                    items(
                        list.size,
                        ReceiptsKeyAt({ it.id }, list),
                        ReceiptsContentTypeAt(ReceiptsNullContentType(), list),
                    ) { i -> ReceiptRow(list[i], list[i].id == sel, ReceiptSelectClick(list[i], selected)) }
                }
            }
            if (sel != null) Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // The selected id and its holder go to `ReceiptActions`, whose result is invoked
                // with the Panel's column scope as receiver.
                Panel { ReceiptActions(sel, selected)(this) }
            }
        }
    }
}

@Composable
private fun ReceiptRow(o: Order, sel: Boolean, onClick: () -> Unit) {
    // The selected row gets the `surface2` background; the whole row is the click target.
    Row(
        Modifier.fillMaxWidth().background(if (sel) C.surface2 else C.surface).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(o.number, style = MaterialTheme.typography.titleMedium)
            // Unpaid orders have no `paidAt`, so the creation time is shown in its place.
            Text("${o.title} · ${Fmt.dateTime(o.paidAt ?: o.createdAt)}", color = C.muted, style = MaterialTheme.typography.bodySmall)
        }
        // Only VOID gets a pill; PAID and other statuses show just the amount.
        if (o.status == OrderStatus.VOID) Pill("VOID", C.red)
        Text(Money.rp(o.total))
    }
    HorizontalDivider(color = C.line)
}

/** Rincian satu struk: item, pembayaran, total; cetak ulang dan void dengan alasan. */
@Composable
fun ReceiptDetail(id: Long) {
    // This scope outlives a single click, so the reprint and void jobs started from the buttons
    // below run in it.
    val scope = rememberCoroutineScope()
    val order by load(id) { App.repo.order(id) }
    // Voided lines are dropped before display, so the listed items are only the live ones.
    val lines by load(id) { App.repo.orderItems(id).filter { it.status != ItemStatus.VOID } }
    val pays by load(id) { App.repo.payments(id) }
    var voiding by remember { mutableStateOf(false) }
    // The reason is keyed on `id` and starts empty for each receipt, while `voiding` is not keyed.
    var reason by remember(id) { mutableStateOf("") }
    // Nothing renders until the order has loaded; items and payments may still be null and then
    // show empty sections.
    val o = order ?: return

    Text(o.number, style = MaterialTheme.typography.titleLarge)
    // When the cashier name is blank, the waiter's name is shown instead.
    Text("${o.title} · ${Fmt.dateTime(o.paidAt ?: o.createdAt)} · ${o.cashier.ifBlank { o.waiter }}", color = C.muted)
    if (o.status == OrderStatus.VOID) Text("VOID oleh ${o.voidedBy}: ${o.voidReason} · refund ${Money.rp(o.refundAmt)}", color = C.red)
    SectionLabel("Item")
    lines?.forEach { l ->
        KV("${l.qty}× ${l.name}", Money.rp(l.lineTotal))
        if (l.mods.isNotEmpty()) Text(l.mods.joinToString(", ") { it.name }, color = C.muted, style = MaterialTheme.typography.bodySmall)
    }
    HorizontalDivider(color = C.line)
    KV("Subtotal", Money.rp(o.subtotal))
    // Each adjustment row appears only when it applies; rounding is tested with `!= 0` because it
    // can be negative.
    if (o.discAmt > 0) KV("Diskon ${o.discName}", "-${Money.rp(o.discAmt)}")
    if (o.serviceAmt > 0) KV("Service ${Fmt.pct(o.serviceRate)}", Money.rp(o.serviceAmt))
    if (o.taxAmt > 0) KV("Pajak ${Fmt.pct(o.taxRate)}", Money.rp(o.taxAmt))
    if (o.deliveryFee > 0) KV("Ongkir", Money.rp(o.deliveryFee))
    if (o.rounding != 0L) KV("Pembulatan", Money.rp(o.rounding))
    KV("Total", Money.rp(o.total), bold = true)
    SectionLabel("Pembayaran")
    pays?.forEach { p -> KV(p.methodName, Money.rp(p.amount)) }
    if (o.change > 0) KV("Kembali", Money.rp(o.change))
    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Reprint needs the REPRINT permission and runs through `App.io` in this composable's
        // scope.
        if (App.can(Perm.REPRINT)) PrimaryButton("Cetak ulang") { App.io(scope) { ReceiptPrint(scope, id).run() } }
        // Void is offered only for PAID receipts to users with VOID_ORDER, so an already voided
        // receipt cannot be voided again.
        if (App.can(Perm.VOID_ORDER) && o.status == OrderStatus.PAID) GhostButton("Void / refund", color = C.red) { voiding = true }
    }

    if (voiding) AlertDialog(
        { voiding = false },
        {
            TextButton({
                // The dialog closes before the void job starts; the trimmed reason is what gets
                // stored.
                voiding = false
                App.io(scope, "Struk dibatalkan") { ReceiptVoid(id, reason.trim()).run() }
            }, enabled = reason.isNotBlank()) { Text("Batalkan struk") }
        },
        dismissButton = { TextButton({ voiding = false }) { Text("Batal") } },
        title = { Text("Void ${o.number}") },
        text = {
            Column {
                Text("Refund ${Money.rp(o.total)}; tunai keluar dari laci shift yang buka.", color = C.muted)
                Field("Alasan", reason, { reason = it })
            }
        },
        containerColor = C.surface,
    )
}
