/*
 * Draws one reservation as a card inside a column: a summary row with the time, guest details and
 * a status pill, then action buttons while the status is 0. The status number indexes both the
 * Reservation.STATUS labels and a color list. Cancel and no-show write a new status through
 * App.repo inside App.io on the given scope, while arrival hands scope and openOrder to
 * OpenReservationOrder.
 */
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
import com.cyretix.pos.App
import com.cyretix.pos.data.Reservation
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.Pill
import com.cyretix.pos.ui.PrimaryButton

/**
 * Declared on ColumnScope so the summary row and the action row stack in the caller's column.
 */
@Composable
internal fun ColumnScope.ReservationCard(
    r: Reservation,
    scope: kotlinx.coroutines.CoroutineScope,
    openOrder: (Long) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(Fmt.time(r.at), modifier = Modifier.width(80.dp), style = MaterialTheme.typography.headlineSmall, color = C.brass)
        // Weight 1f gives this column the space left after the fixed-width time, which pushes the
        // pill to the end.
        Column(Modifier.weight(1f)) {
            Text("${r.name} · ${r.guests} org", fontWeight = FontWeight.SemiBold)
            // Blank parts are dropped before joining, so no separators pile up; phone "0812", no
            // table, dp 50000 and a blank note give "0812 · DP " plus Money.rp(50000).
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
        // The color list has four entries, so a status outside 0 to 3 throws here.
        Pill(
            Reservation.STATUS[r.status],
            listOf(C.blue, C.green, C.faint, C.red)[r.status],
        )
    }
    // Only status 0 offers actions; other statuses show just the pill.
    if (r.status == 0) {
        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Marks the guest arrived and opens a new order for the reserved table, if it is free.
            PrimaryButton("Tamu datang", onClick = OpenReservationOrder(scope, openOrder, r))
            // Status 2 Batal, 3 Tidak datang (Reservation.STATUS). A table's state is derived from
            // its reservations, so it frees itself.
            GhostButton("Batal") { App.io(scope) { App.repo.setReservationStatus(r.id, 2) } }
            GhostButton("Tidak datang", color = C.red) { App.io(scope) { App.repo.setReservationStatus(r.id, 3) } }
        }
    }
}
