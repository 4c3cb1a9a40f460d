package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.KV

@Composable
private fun ColumnScope.ReportsLeftColumn(rep: Repo.Report, profit: Boolean, taxName: State<String?>) {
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
