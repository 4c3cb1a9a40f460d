/*
 * Builds the reports screen and the helpers it uses: turning a period choice into a time span,
 * picking a period or custom dates, writing the report as CSV, and drawing bar charts.
 * `ReportsSection` keeps the chosen range and custom dates and turns them into `from`/`to` through
 * `Range.bounds`. It then loads a `Repo.Report` for that span and lays out summary, payment,
 * per-day, per-hour and menu panels. Printing and CSV export act on the report most recently
 * loaded, and both do nothing until one exists.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.license.Feature
import com.cyretix.pos.print.PrintService
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Choice
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.Range
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.isWide
import com.cyretix.pos.ui.load
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Awal dan akhir (inklusif) periode [r]; CUSTOM memakai tanggal pilihan [from]..[to] (awal hari). */
internal fun Range.bounds(now: Long, from: Long, to: Long): Pair<Long, Long> {
    // Days are taken in the device's default time zone, so the span's edges follow local midnight.
    val zone = ZoneId.systemDefault()
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // The day count is inclusive; for WEEK it is today minus six through today, which makes 7 days
    // handed to `Repo.dayRange` from the first day's midnight.
    fun span(a: LocalDate, b: LocalDate) =
        Repo.dayRange(a.atStartOfDay(zone).toInstant().toEpochMilli(), (b.toEpochDay() - a.toEpochDay() + 1).toInt())
    return when (this) {
        Range.TODAY -> span(today, today)
        Range.YESTERDAY -> span(today.minusDays(1), today.minusDays(1))
        Range.WEEK -> span(today.minusDays(6), today)
        Range.MONTH -> span(today.withDayOfMonth(1), today)
        // On the 15th of any month this covers the previous month's 1st through its last day,
        // using that month's own length.
        Range.LAST_MONTH -> today.minusMonths(1).let { span(it.withDayOfMonth(1), it.withDayOfMonth(it.lengthOfMonth())) }
        // For CUSTOM, the start comes from the first element of the one-day range at `from` and
        // the end from the second element of the one-day range at `to`; for other ranges these two
        // arguments are ignored.
        Range.CUSTOM -> Repo.dayRange(from, 1).first to Repo.dayRange(to, 1).second
    }
}

/** Pilihan periode (Range) dengan dialog tanggal untuk CUSTOM; [onPick] menerima (range, dari, sampai). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RangePicker(range: Range, onPick: (Range, Long, Long) -> Unit) {
    var ask by remember { mutableStateOf(false) }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Choosing CUSTOM only opens the dialog; the range changes when dates are confirmed. The
        // other choices report 0 for both dates at once.
        Range.entries.forEach { r -> Choice(r.label, r == range) { if (r == Range.CUSTOM) ask = true else onPick(r, 0, 0) } }
    }
    if (ask) {
        // The picker state is remembered inside the `if`, so it is discarded when the dialog
        // closes and each opening starts with nothing selected.
        val st = rememberDateRangePickerState()
        // The picker gives UTC midnights; they are turned into this machine's local days.
        fun local(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate()
            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        DatePickerDialog({ ask = false }, confirmButton = {
            TextButton({
                val a = st.selectedStartDateMillis
                // With no start date nothing is reported but the dialog still closes; a missing
                // end date makes a one-day range on the start date.
                if (a != null) onPick(Range.CUSTOM, local(a), local(st.selectedEndDateMillis ?: a))
                ask = false
            }) { Text("Pakai") }
        }, dismissButton = { TextButton({ ask = false }) { Text("Batal") } }) {
            DateRangePicker(st, Modifier.height(460.dp))
        }
    }
}

/**
 * Positive amounts get a leading minus (5000 becomes "-" plus the formatted 5000); zero and
 * negative values are formatted unchanged.
 */
internal fun neg(v: Long): String = if (v > 0) "-" + Money.rp(v) else Money.rp(v)

/** Laporan sebagai CSV: ringkasan lalu rincian per pembayaran, menu, hari dan jam. */
internal fun csv(r: Repo.Report): String = buildString {
    // Every field is quoted and inner quotes are doubled, so a label `a"b` is written as `"a""b"`
    // and commas inside labels stay in one field.
    fun line(vararg v: Any) = appendLine(v.joinToString(",") { "\"" + it.toString().replace("\"", "\"\"") + "\"" })
    line("Periode", Fmt.shortDate(r.from), Fmt.shortDate(r.to))
    // Summary values are written as raw numbers, not through `Money.rp`, so the file has no
    // currency formatting.
    listOf("Transaksi" to r.orders, "Tamu" to r.guests, "Penjualan kotor" to r.gross, "Diskon item" to r.itemDisc,
        "Subtotal" to r.subtotal, "Diskon order" to r.discount, "Service" to r.service, "Pajak" to r.tax,
        "Ongkir" to r.delivery, "Pembulatan" to r.rounding, "Total diterima" to r.total, "HPP" to r.cost,
        "Pengeluaran" to r.expenses, "Gaji" to r.labor, "Laba bersih" to r.netProfit,
        "Void" to r.voidCount, "Nilai void" to r.voidAmount).forEach { (k, v) -> line(k, v) }
    // Each of the four breakdowns starts with its own header row, followed by one row per entry
    // with a formatted quantity and a raw amount.
    for ((title, rows) in listOf("Pembayaran" to r.byPayment, "Menu" to r.byItem, "Per hari" to r.byDay, "Per jam" to r.byHour)) {
        line(title, "Jumlah", "Nominal")
        rows.forEach { line(it.label, Money.qty(it.qty), it.amount) }
    }
}

/** Batang horizontal per baris, sebanding dengan nominal terbesar. */
@Composable
internal fun ColumnScope.Bars(rows: List<Repo.Row>) {
    if (rows.isEmpty()) Text("Belum ada penjualan", color = C.faint)
    // The largest amount, kept at 1 or more, scales every bar; amounts 200 and 50 give widths 1.0
    // and 0.25, and an empty list never divides by zero.
    val max = rows.maxOfOrNull { it.amount }?.coerceAtLeast(1L) ?: 1L
    rows.forEach { r ->
        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(r.label, Modifier.width(56.dp), color = C.muted, maxLines = 1, overflow = TextOverflow.Clip)
            Box(Modifier.weight(1f).height(14.dp)) {
                Box(Modifier.fillMaxWidth(r.amount.toFloat() / max).fillMaxHeight().background(C.catBlue))
            }
            Text(Money.rp(r.amount), Modifier.width(120.dp).padding(start = 8.dp), maxLines = 1)
        }
    }
}

@Composable
fun ReportsSection() {
    val scope = rememberCoroutineScope()
    var range by remember { mutableStateOf(Range.TODAY) }
    // The custom dates are used by `bounds` only while the range is CUSTOM.
    var custom by remember { mutableStateOf(0L to 0L) }
    val (from, to) = range.bounds(System.currentTimeMillis(), custom.first, custom.second)
    // Keyed on both edges, so switching between custom spans that share a start still reloads.
    val rep by load(from, to) { App.repo.report(from, to) }
    // This stays an unread State and is handed on, so the left column reads it itself.
    val taxName = load { App.repo.company().taxName }
    val profit = App.has(Feature.PROFIT_REPORT)
    // The callback reads the report at the moment a file is chosen; a cancelled choice or a report
    // that is not yet loaded writes nothing.
    val saveCsvTo = App.platform.rememberSaveFile("text/csv") { out ->
        val r = rep
        if (out != null && r != null) scope.launch { saveCsv(scope, out, r) }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHeader("Laporan", "${Fmt.shortDate(from)} – ${Fmt.shortDate(to)}") {
            GhostButton("Cetak", icon = Icons.Filled.Print) { rep?.let { r -> scope.launch { printReport(scope, r) } } }
            // Export is shown only when the CSV_EXPORT feature is present; the file name carries a
            // time stamp from `Fmt.fileStamp`.
            if (App.has(Feature.CSV_EXPORT)) GhostButton("Ekspor CSV", icon = Icons.Filled.Download) {
                saveCsvTo("rypos-laporan-${Fmt.fileStamp()}.csv")
            }
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            // The picker always sets both range and dates, so the dates are reset to 0 when a
            // fixed period is picked.
            RangePicker(range) { r, a, b -> range = r; custom = a to b }
            // Until the report loads, only the header and the period picker are shown.
            val r = rep ?: return@Column
            // Both columns take a modifier, so the same content can be weighted side by side or
            // stacked full width.
            val left: @Composable (Modifier) -> Unit = { m ->
                Column(m) {
                    SectionLabel("Ringkasan · ${r.orders} transaksi · ${r.guests} tamu")
                    Panel { ReportsLeftColumn(r, profit, taxName) }
                    SectionLabel("Pembayaran")
                    // Payment counts are shown as whole numbers by truncating the quantity.
                    Panel { r.byPayment.forEach { KV("${it.label} (${it.qty.toLong()})", Money.rp(it.amount)) } }
                }
            }
            val right: @Composable (Modifier) -> Unit = { m ->
                Column(m) {
                    SectionLabel("Penjualan per hari")
                    Panel { ReportsRightDayBars(r) }
                    SectionLabel("Penjualan per jam")
                    Panel { ReportsRightHourBars(r) }
                    SectionLabel("Menu")
                    Panel { ReportsRightContent(r, profit) }
                }
            }
            // On wide screens the right column gets 1.2 parts of the width to the left's 1.
            if (isWide()) Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) { left(Modifier.weight(1f)); right(Modifier.weight(1.2f)) }
            else { left(Modifier); right(Modifier) }
        }
    }
}

@Composable
private fun ColumnScope.ReportsLeftColumn(rep: Repo.Report, profit: Boolean, taxName: State<String?>) {
    // Discounts go through `neg`, so positive discount amounts read as deductions.
    KV("Penjualan kotor", Money.rp(rep.gross)); KV("Diskon item", neg(rep.itemDisc))
    KV("Subtotal", Money.rp(rep.subtotal)); KV("Diskon order", neg(rep.discount))
    KV("Service", Money.rp(rep.service))
    // Reading the State here recomposes the row when the tax name changes; null falls back to
    // "Pajak".
    KV(taxName.value ?: "Pajak", Money.rp(rep.tax))
    KV("Ongkir", Money.rp(rep.delivery)); KV("Pembulatan", Money.rp(rep.rounding))
    KV("Total diterima", Money.rp(rep.total), bold = true, color = C.brass)
    HorizontalDivider(Modifier.padding(vertical = 6.dp), color = C.line)
    // Cost, expenses and labor rows appear only when profit is true; otherwise a plan notice
    // replaces them.
    if (profit) {
        KV("HPP (modal menu)", Money.rp(rep.cost))
        KV("Pengeluaran", Money.rp(rep.expenses))
        KV("Gaji dari absensi", Money.rp(rep.labor))
    } else Text("Laporan laba, HPP & pengeluaran tersedia di paket Pro / Premium.",
        color = C.muted, style = MaterialTheme.typography.bodySmall)
    // Shown whether or not profit is set, with the void count in the label.
    KV("Void / refund (${rep.voidCount})", Money.rp(rep.voidAmount), color = C.red)
}

@Composable
private fun ColumnScope.ReportsRightDayBars(rep: Repo.Report) {
    // Only the last five characters of each day label are kept; shorter labels stay whole.
    Bars(rep.byDay.map { it.copy(label = it.label.takeLast(5)) })
}

@Composable
private fun ColumnScope.ReportsRightHourBars(rep: Repo.Report) {
    // Hour labels go to Bars unchanged, unlike the trimmed day labels.
    Bars(rep.byHour)
}

/**
 * Runs inside the coroutine launched by the Print button; the toast uses that same scope.
 */
private suspend fun printReport(scope: CoroutineScope, rep: Repo.Report) {
    // A null result shows the default "Dicetak" toast; otherwise the returned text is shown.
    App.toast(scope, PrintService.report(App.repo, rep) ?: "Dicetak")
}

