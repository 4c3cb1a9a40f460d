/*
 * Builds the home dashboard of the point-of-sale app with Jetpack Compose. HomeSection loads
 * today's report, open orders, low-stock ingredients, reservations, the current shift and company
 * data through load, then hands them to a grid of stat tiles and a set of panels. Each loaded
 * value is nullable and is shown as empty or zero while null. Navigation stays with the caller:
 * openOrder receives an order id and go receives a Section. The two panes sit side by side when
 * isWide is true and are stacked otherwise.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Ingredient
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.Repo
import com.cyretix.pos.data.Reservation
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.isWide
import com.cyretix.pos.ui.load
import java.util.Calendar

@Composable
fun HomeSection(openOrder: (Long) -> Unit, go: (Section) -> Unit) {
    // Read once per composition and reused for the day range, the header date and every order's
    // age, so these agree with each other.
    val now = System.currentTimeMillis()
    // The pair bounds both the report query and the reservations query, so they cover the same
    // span.
    val (s, e) = Repo.dayRange(now)
    val report by load { App.repo.report(s, e) }
    val open by load { App.repo.openOrders() }
    val low by load { App.repo.lowStock() }
    // Only status 0 is kept; any other reservation status is dropped here, not in
    // ReservationsPanel.
    val res by load { App.repo.reservations(s, e).filter { it.status == 0 } }
    val shift by load { App.repo.currentShift() }
    val company by load { App.repo.company() }

    // The hour comes from the device's default calendar, 0 to 23. For example, 14 gives "Selamat
    // siang", 15 gives "Selamat sore", and 3 or 19 to 23 fall through to "Selamat malam".
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val greet = when (hour) {
        in 4..10 -> "Selamat pagi"
        in 11..14 -> "Selamat siang"
        in 15..18 -> "Selamat sore"
        else -> "Selamat malam"
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // While company is still null, the subtitle starts with an empty name before the
        // separator.
        PageHeader("$greet, ${App.staff}", "${company?.name ?: ""} · ${Fmt.date(now)}") {
            GhostButton("Meja", onClick = { go(Section.TABLES) }, icon = Icons.Filled.EventSeat)
            GhostButton("Take away", onClick = { go(Section.TAKEAWAY) }, icon = Icons.Filled.ShoppingBag)
            GhostButton("Delivery", onClick = { go(Section.DELIVERY) }, icon = Icons.Filled.DeliveryDining)
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            // A null open list becomes empty, so the tile shows a count of 0 and a sum of 0.
            val openList = open ?: emptyList()
            // Six entries make two full rows of three in Tiles. The shift tile turns red only when
            // currentShift gave null.
            Tiles(listOf(
                Triple("Penjualan hari ini", Money.rp(report?.total ?: 0L), C.brass),
                Triple("Transaksi", "${report?.orders ?: 0L} · rata2 ${Money.rp(report?.avgPerOrder ?: 0L)}", C.ink),
                Triple("Order berjalan", "${openList.size} · ${Money.rp(openList.sumOf { it.total })}", C.amber),
                Triple("Tamu", "${report?.guests ?: 0L}", C.ink),
                Triple("Laba kotor", Money.rp(report?.grossProfit ?: 0L), C.green),
                Triple("Shift kas", shift?.let { "Buka sejak ${Fmt.time(it.openedAt)}" } ?: "Belum dibuka", if (shift == null) C.red else C.green),
            ))
            val wide = isWide()
            // The panes are held as lambdas so the same content can be placed in either layout
            // below.
            val leftPane: @Composable () -> Unit = {
                SectionLabel("Penjualan per jam")
                Panel { SalesChart(report) }
                report?.let { RowsCard("Menu terlaris", it.byItem.take(6), "porsi") }
                report?.let { RowsCard("Pembayaran", it.byPayment, "trx") }
            }
            val rightPane: @Composable () -> Unit = {
                SectionLabel("Order berjalan")
                Panel { OpenOrdersPanel(openList, openOrder, now) }
                SectionLabel("Reservasi hari ini")
                Panel { ReservationsPanel(res) }
                SectionLabel("Stok menipis")
                Panel { LowStockPanel(go, low) }
            }
            // Weights of 1.2 and 1 give the left pane about 55% of the width (1.2 / 2.2).
            if (wide) Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(Modifier.weight(1.2f)) { leftPane() }
                Column(Modifier.weight(1f)) { rightPane() }
            } else {
                leftPane()
                rightPane()
            }
            Spacer(Modifier.height(32.dp))
            Text("RyPOS · offline · data tersimpan di perangkat ini",
                style = MaterialTheme.typography.bodySmall, color = C.faint)
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** Kartu angka ringkas, 3 per baris: (label, nilai, warna nilai). */
@Composable
fun Tiles(items: List<Triple<String, String, Color>>) {
    // Items are split into rows of three, so 7 items give rows of 3, 3 and 1.
    items.chunked(3).forEach { row ->
        Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { (label, value, color) ->
                Panel(Modifier.weight(1f)) {
                    Text(label, style = MaterialTheme.typography.labelMedium, color = C.muted)
                    Text(value, style = MaterialTheme.typography.titleLarge, color = color, maxLines = 1)
                }
            }
            // A short last row is padded with weighted spacers, so a single tile still takes one
            // third of the width, like the tiles in full rows.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/** Batang penjualan per jam (report.byHour). */
@Composable
fun SalesChart(report: Repo.Report?) {
    // A null report and an empty byHour both lead to the message and an early return.
    val rows = report?.byHour.orEmpty()
    if (rows.isEmpty()) {
        Text("Belum ada penjualan hari ini", color = C.muted)
        return
    }
    // The floor of 1 keeps the division below from being by zero when every amount is 0.
    val max = rows.maxOf { it.amount }.coerceAtLeast(1L)
    Row(Modifier.fillMaxWidth().height(140.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
        rows.forEach { r ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // Bars scale to at most 100dp inside the 140dp row, which leaves room for the
                // label. With max 500000 and amount 125000, the bar is 25dp; an amount of 0 still
                // draws a 2dp bar.
                Box(Modifier.fillMaxWidth().height((100f * r.amount / max).dp.coerceAtLeast(2.dp)).background(C.brass))
                // Only the first two characters of each label are shown under its bar.
                Text(r.label.take(2), style = MaterialTheme.typography.labelSmall, color = C.muted)
            }
        }
    }
}

/** Daftar baris laporan: label, jumlah [unit], nilai. */
@Composable
fun RowsCard(title: String, rows: List<Repo.Row>, unit: String) {
    SectionLabel(title)
    Panel {
        // With no rows, only the message appears, because the loop below draws nothing.
        if (rows.isEmpty()) Text("Belum ada data", color = C.muted)
        rows.forEach { r ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
                Text(r.label, color = C.ink, modifier = Modifier.weight(1f), maxLines = 1)
                Text("${Money.qty(r.qty)} $unit", color = C.muted, modifier = Modifier.padding(horizontal = 8.dp))
                Text(Money.rp(r.amount), color = C.ink, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Order yang belum dibayar; klik → buka order. */
@Composable
fun OpenOrdersPanel(orders: List<Order>, openOrder: (Long) -> Unit, now: Long) {
    // The message and the loop do not overlap: the message shows only for an empty list, and the
    // loop draws nothing in that case.
    if (orders.isEmpty()) Text("Tidak ada order berjalan", color = C.muted)
    orders.forEach { o ->
        Row(Modifier.fillMaxWidth().clickable { openOrder(o.id) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(o.title, color = C.ink, modifier = Modifier.weight(1f), maxLines = 1)
            // The age is in whole minutes by integer division: 150000 ms gives 2. Because now
            // comes from HomeSection, ages change only when the screen recomposes.
            Text(Fmt.duration((now - o.createdAt) / 60_000), color = C.muted, modifier = Modifier.padding(horizontal = 8.dp))
            Text(Money.rp(o.total), color = C.ink, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Reservasi hari ini yang masih "Dipesan". */
@Composable
fun ReservationsPanel(res: List<Reservation>?) {
    // A null list is treated like an empty one here and by orEmpty below.
    if (res.isNullOrEmpty()) Text("Tidak ada reservasi", color = C.muted)
    res.orEmpty().forEach { r ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Text(Fmt.time(r.at), color = C.brass, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(end = 8.dp))
            Text(r.name, color = C.ink, modifier = Modifier.weight(1f), maxLines = 1)
            // The if expression is appended as a whole. Four guests at table "A1" give "4 org ·
            // A1"; a blank table name gives "4 org".
            Text("${r.guests} org" + if (r.tableName.isNotBlank()) " · ${r.tableName}" else "", color = C.muted)
        }
    }
}

/** Bahan dengan stok di bawah minimum; tombol ke Inventori. */
@Composable
fun LowStockPanel(go: (Section) -> Unit, low: List<Ingredient>?) {
    // The early return also hides the inventory button when nothing is low or the list is still
    // null.
    if (low.isNullOrEmpty()) {
        Text("Stok aman", color = C.green)
        return
    }
    low.forEach { i ->
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
            Text(i.name, color = C.ink, modifier = Modifier.weight(1f))
            Text("${Money.qty(i.stock)} / ${Money.qty(i.minStock)} ${i.unit}", color = C.red)
        }
    }
    // The trailing lambda is the click action, and it switches to the INVENTORY section through
    // the caller's go.
    GhostButton("Buka inventori", Modifier.padding(top = 6.dp)) { go(Section.INVENTORY) }
}
