package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.data.Data
import com.cyretix.pos.data.Reservation
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.Pill
import com.cyretix.pos.ui.PrimaryButton
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.ReservationCard(
    r: Reservation,
    scope: kotlinx.coroutines.CoroutineScope,
    openOrder: (Long) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(Fmt.time(r.at), modifier = Modifier.width(80.dp), style = MaterialTheme.typography.headlineSmall, color = C.brass)
        Column(Modifier.weight(1f)) {
            Text("${r.name} · ${r.guests} org", fontWeight = FontWeight.SemiBold)
            // Blank parts are dropped before joining, so no empty " · " separators appear.
            Text(
                listOf(
                    r.phone,
                    if (r.tableName.isBlank()) "" else "Meja ${r.tableName}",
                    if (r.dp > 0) "DP ${Money.rp(r.dp)}" else "",
                    r.note,
                ).filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = C.muted,
            )
        }
        // The status indexes both STATUS and this colour list, so it must stay within 0..3 and the
        // colour order must match STATUS.
        Pill(
            Reservation.STATUS[r.status],
            listOf(C.blue, C.green, C.faint, C.red)[r.status],
        )
    }
    // The actions appear only while the status is 0.
    if (r.status == 0) {
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // openOrder gets the Long returned by checkIn and runs only after checkIn finishes.
            PrimaryButton("Tamu datang") { scope.launch { openOrder(Data.checkIn(r)) } }
            GhostButton("Batal") {
                scope.launch {
                    Data.saveRes(r.copy(status = Reservation.CANCEL))
                    // Only a positive tableId counts as an assigned table, so only then is it
                    // reset to status 0.
                    if (r.tableId > 0) Data.setTableStatus(r.tableId, 0, "")
                }
            }
            GhostButton("Tidak datang", color = C.red) { scope.launch { Data.saveRes(r.copy(status = Reservation.NOSHOW)) } }
        }
    }
}
