/*
 * Renders one kitchen ticket inside a column and wires up its completion button. The header shows
 * the order title and the elapsed minutes, tinted with the urgency colour the caller passes in.
 * Below it come the order number and then each item as quantity and name, with an optional note
 * line. A weighted spacer pushes the full-width button to the bottom. Pressing the button runs
 * KitchenTicketClick, which starts the repository update through App.io on the supplied scope.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Header
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.KitchenTicketPanel(urgency: Color, mins: Long, t: Repo.KitchenTicket, scope: CoroutineScope) {
    Header(t.order.title, "⏱ ${mins}m", accent = urgency)
    Text("#${t.order.number}", color = C.muted, fontSize = 11.sp)
    HorizontalDivider(color = C.border)
    t.items.forEach { item ->
        Column {
            Text("${item.qty}x ${item.name}", color = C.fg, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            // Blank or whitespace-only notes are skipped, so the indented amber line appears only
            // for real note text.
            if (item.note.isNotBlank()) Text("  ↳ ${item.note}", color = C.amber, fontSize = 12.sp)
        }
    }
    HorizontalDivider(color = C.border)
    // Weight 1f takes whatever height the column has left after the items, which keeps the button
    // at the bottom when there is spare space.
    Spacer(Modifier.weight(1f))
    Button(KitchenTicketClick(scope, t), Modifier.fillMaxWidth().height(52.dp), colors = ButtonDefaults.buttonColors(containerColor = C.green, contentColor = C.bg)) {
        Text("✓ SELESAI & SAJIKAN", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}
/**
 * Click handler for one ticket. It marks all of the order's sent items done, running through
 * App.io on the given scope.
 */
class KitchenTicketClick(
    private val scope: CoroutineScope,
    private val ticket: Repo.KitchenTicket,
) : () -> Unit
{

    override fun invoke() {
        App.io(scope) { App.repo.setOrderItemsDone(ticket.order.id) }
    }

}
