/*
 * Draws one row per report item inside the caller's Column, with quantity, label and sale amount.
 * When profit is true it adds the profit and its share of the amount. An empty item list shows a
 * placeholder text instead, and the loop then draws nothing.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C

@Composable
internal fun ColumnScope.ReportsRightContent(rep: Repo.Report, profit: Boolean) {
    if (rep.byItem.isEmpty()) Text("Belum ada penjualan", color = C.faint)
    rep.byItem.forEach { r ->
        val laba = r.amount - r.extra
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("${r.qty}×", Modifier.width(44.dp), color = C.muted)
            // Weight 1f gives the label all width left over by the fixed quantity cell and the
            // amount column, and it is cut to one ellipsized line.
            Text(r.label, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Column(horizontalAlignment = Alignment.End) {
                Text(Money.rp(r.amount), fontWeight = FontWeight.SemiBold)
                // The amount > 0 guard keeps the percentage from dividing by zero; 5000 * 100 /
                // 20000 shows 25%.
                if (r.amount > 0 && profit) Text("laba ${Money.rp(laba)} · ${laba * 100 / r.amount}%", color = C.green, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
