/*
 * Runs the cash and shift screen. With no open shift it shows the opening panel; otherwise it
 * shows the running summary, the cash moves, and buttons for cash in, cash out and closing.
 * Summary and moves are keyed on the shift id, and every query also reloads on App.tick. Local
 * state drives three overlays: the cash-move dialog (move holds "IN" or "OUT"), the close dialog
 * (closing, with counted and note), and the closed-shift panel (closed). closeCashShift and
 * loadClosedShift both receive the closed holder.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.load
import kotlinx.coroutines.launch

/** Kas & shift: buka shift, kas masuk/keluar, ringkasan, tutup dengan hitungan kas, riwayat. */
@Composable
fun CashSection(back: () -> Unit) {
    val scope = rememberCoroutineScope()
    val shift by load { App.repo.currentShift() }
    // Only shifts with a closedAt appear in history, so the open shift is left out.
    val history by load { App.repo.shifts().filter { it.closedAt != null } }
    // Copied to a local so the null checks below can smart-cast, which a delegated property does
    // not allow.
    val s = shift
    // A null shift gives a null summary. Keying on the id makes a newly opened or changed shift
    // trigger a reload.
    val summary by load(s?.id) { s?.let { App.repo.shiftSummary(it) } }
    val moves by load(s?.id) { s?.let { App.repo.cashMoves(it.id) } }
    // These are kept as MutableState objects instead of delegates, so they can be passed to
    // helpers such as ShiftOpenPanel and closeCashShift that write them.
    val openingCash = remember { mutableStateOf(0L) }
    val counted = remember { mutableStateOf(0L) }
    val note = remember { mutableStateOf("") }
    val closing = remember { mutableStateOf(false) }
    val closed = remember { mutableStateOf<Repo.ShiftSummary?>(null) }   // shift tertutup yang ditampilkan
    var move by remember { mutableStateOf<String?>(null) }               // dialog "IN" / "OUT"

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHeader("Kas & Shift", s?.let { "Shift #${it.id} · dibuka ${Fmt.dateTime(it.openedAt)} oleh ${it.openedBy}" } ?: "Belum ada shift terbuka") {
            if (s != null) {
                GhostButton("Kas masuk") { move = "IN" }
                GhostButton("Kas keluar") { move = "OUT" }
            }
        }
        Column(Modifier.padding(horizontal = 16.dp).widthIn(max = 720.dp)) {
            val sum = summary
            // shift is null until its load finishes, so the opening panel also shows while it
            // loads or if the query failed. When a shift exists but its summary has not loaded,
            // neither branch renders.
            if (s == null) Panel { ShiftOpenPanel(scope, App.repo, back, openingCash) }
            else if (sum != null) {
                SectionLabel("Shift berjalan")
                Panel {
                    ShiftSummaryBody(sum)
                    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GhostButton("Cetak ringkasan") { App.io(scope) { printShiftSummary(scope, sum) } }
                        // Clears the count and note each time, so the close dialog always starts
                        // blank.
                        PrimaryButton("Tutup shift", color = C.red) { counted.value = 0L; note.value = ""; closing.value = true }
                    }
                }
                SectionLabel("Kas masuk / keluar")
                Panel {
                    // This message shows both while moves are loading and when there are none.
                    if (moves.isNullOrEmpty()) Text("Belum ada", color = C.muted)
                    // A blank note falls back to a label based on the kind. OUT amounts get a
                    // minus sign and red; any other kind gets a plus and green.
                    moves?.forEach { m ->
                        KV("${Fmt.time(m.at)} ${m.note.ifBlank { if (m.kind == "IN") "Kas masuk" else "Kas keluar" }} · ${m.staff}",
                            (if (m.kind == "OUT") "-" else "+") + Money.rp(m.amount), color = if (m.kind == "OUT") C.red else C.green)
                    }
                }
            }
            // Rendered whether or not a shift is open, so a just-closed summary stays visible. The
            // Tutup button only clears this panel.
            closed.value?.let { c ->
                SectionLabel("Shift #${c.shift.id} ditutup")
                Panel {
                    ShiftSummaryBody(c)
                    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        GhostButton("Cetak ulang") { App.io(scope) { printClosedShiftSummary(scope, c) } }
                        TextButton({ closed.value = null }) { Text("Tutup") }
                    }
                }
            }
            SectionLabel("Riwayat shift")
            Panel {
                if (history.isNullOrEmpty()) Text("Belum ada shift ditutup", color = C.muted)
                // Clicking a row loads that shift's full summary into closed inside a coroutine.
                history?.forEach { sh ->
                    Column(Modifier.fillMaxWidth().clickable { scope.launch { loadClosedShift(sh, closed) } }.padding(vertical = 6.dp)) {
                        // closedAt is always set here because of the history filter, so the let
                        // always produces a date.
                        KV("#${sh.id} · ${Fmt.dateTime(sh.openedAt)} – ${sh.closedAt?.let { Fmt.dateTime(it) }}", Money.rp(sh.diff),
                            valueColor = if (sh.diff < 0) C.red else C.ink)
                        Text("${sh.openedBy} / ${sh.closedBy} · kas ${Money.rp(sh.counted)}", color = C.muted)
                    }
                    HorizontalDivider(color = C.line)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // amount and text are keyed on kind and live only while the dialog is composed. Each opening,
    // and each switch between IN and OUT, therefore starts with empty inputs.
    move?.let { kind ->
        var amount by remember(kind) { mutableStateOf(0L) }
        var text by remember(kind) { mutableStateOf("") }
        AlertDialog(
            { move = null },
            {
                TextButton({
                    // The dialog closes before the save runs. The amount, which must be above zero
                    // to enable the button, and the trimmed note are captured at click time.
                    move = null
                    App.io(scope, "Tersimpan") { recordCashMove(kind, amount, text.trim()) }
                }, enabled = amount > 0) { Text("Simpan") }
            },
            dismissButton = { TextButton({ move = null }) { Text("Batal") } },
            title = { Text(if (kind == "IN") "Kas masuk" else "Kas keluar") },
            text = { Column { MoneyField("Jumlah", amount) { amount = it }; Field("Keterangan", text, { text = it }) } },
            containerColor = C.surface,
        )
    }

    val sum = summary
    // Shown only after the summary has loaded, because the dialog compares the typed count with
    // sum.expected.
    if (closing.value && sum != null) AlertDialog(
        { closing.value = false },
        {
            // closeCashShift receives the holders for the count, the note, the dialog flag and the
            // closed panel.
            TextButton({ scope.launch { closeCashShift(counted, note, closing, closed, scope) } }) { Text("Tutup & cetak") }
        },
        dismissButton = { TextButton({ closing.value = false }) { Text("Batal") } },
        title = { Text("Tutup shift #${sum.shift.id}") },
        text = {
            Column {
                KV("Kas seharusnya", Money.rp(sum.expected), bold = true)
                MoneyField("Kas dihitung", counted.value) { counted.value = it }
                // The difference is counted minus expected. Example: counting 95,000 against
                // 100,000 gives -5,000, shown in red; zero or more is shown in green.
                val diff = counted.value - sum.expected
                KV("Selisih", Money.rp(diff), valueColor = if (diff < 0) C.red else C.green)
                Field("Catatan", note.value, { note.value = it })
            }
        },
        containerColor = C.surface,
    )
}

/** Penjualan per metode, arus kas, kas seharusnya; untuk shift tertutup juga hitungan & selisih. */
@Composable
private fun ShiftSummaryBody(s: Repo.ShiftSummary) {
    val sh = s.shift
    KV("Dibuka", "${Fmt.dateTime(sh.openedAt)} · ${sh.openedBy}")
    sh.closedAt?.let { KV("Ditutup", "${Fmt.dateTime(it)} · ${sh.closedBy}") }
    KV("Transaksi", s.orders.toString())
    KV("Total penjualan", Money.rp(s.total), bold = true)
    // One muted, indented line for each payment method in byMethod.
    s.byMethod.forEach { (m, a) -> KV("  $m", Money.rp(a), color = C.muted) }
    HorizontalDivider(color = C.line)
    KV("Modal awal", Money.rp(sh.openingCash))
    KV("Penjualan tunai", Money.rp(s.cashSales))
    KV("Kas masuk", Money.rp(s.cashIn))
    // Cash out is shown with a leading minus so it reads as a deduction in the breakdown above the
    // expected cash.
    KV("Kas keluar", "-${Money.rp(s.cashOut)}")
    KV("Kas seharusnya", Money.rp(s.expected), bold = true)
    // Count, difference and note are shown only for a closed shift; a running shift omits them.
    if (sh.closedAt != null) {
        KV("Kas dihitung", Money.rp(sh.counted))
        KV("Selisih", Money.rp(sh.diff), bold = true, valueColor = if (sh.diff < 0) C.red else C.green)
        if (sh.note.isNotBlank()) Text("Catatan: ${sh.note}", color = C.muted)
    }
}
