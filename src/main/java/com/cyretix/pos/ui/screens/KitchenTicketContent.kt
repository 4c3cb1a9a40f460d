/*
 * Renders one kitchen ticket as a card section: a header with the order details and how long it
 * has waited, then its items, an optional order note and a button that completes the whole order.
 * The constructor fixes the urgency color, minute count, ticket and coroutine scope, and invoke
 * draws them into the caller's column. Taps do not change any local state; they launch repository
 * writes on the given scope, so any visible change must come from the caller rebuilding the card
 * with new ticket data.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.PrimaryButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All inputs are fixed constructor values, so changed urgency, minutes or ticket data need a new
 * instance; writes launched after the scope is cancelled do not run.
 */
internal class KitchenTicketContent(
    private val urgency: Color,
    private val mins: Long,
    private val ticket: Repo.KitchenTicket,
    private val scope: CoroutineScope,
) {
    @Composable
    fun invoke(panel: ColumnScope) {
        // run makes panel the receiver so the children are laid out in the caller's ColumnScope,
        // which means invoke must be called from inside a Column.
        panel.run {
                    // header tinted by urgency, with minutes waited
                    Row(
                        Modifier.fillMaxWidth().background(urgency.copy(alpha = 0.22f)).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the title block all remaining width, pushing the minute
                        // count to the right edge.
                        Column(Modifier.weight(1f)) {
                            Text(ticket.order.title, style = MaterialTheme.typography.titleMedium)
                            Text(
                                "#${ticket.order.number} · ${ticket.order.waiter}", color = C.muted,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // mins is shown as is with an m suffix, so 7 becomes 7m; no rounding or
                        // capping happens here.
                        Text("${mins}m", color = urgency, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                    }
                    Column(Modifier.padding(12.dp)) {
                        // Items appear in list order, and each one is a separate tap target.
                        for (item in ticket.items) {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        scope.launch {
                                            // A tap marks the item done; the queue lists only
                                            // undone items, so it then leaves the ticket.
                                            App.repo.setItemDone(item.id)
                                        }
                                    }
                                    .padding(vertical = 6.dp)
                            ) {
                                Text("${item.qty}×  ${item.name}", style = MaterialTheme.typography.titleMedium)
                                // Each modifier goes through modifierLabel and the results are
                                // joined with commas, so two modifiers show as "A, B"; the line is
                                // skipped when there are none.
                                if (item.mods.isNotEmpty()) {
                                    Text(
                                        item.mods.joinToString(", ") { m -> modifierLabel(m) },
                                        color = C.muted, style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                // isNotBlank hides notes that contain only whitespace as well as
                                // empty ones.
                                if (item.note.isNotBlank()) {
                                    Text(
                                        "! ${item.note}", color = C.amber,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                            HorizontalDivider(color = C.line)
                        }
                        // The order-level note follows all the items and uses the same blank
                        // check.
                        if (ticket.order.note.isNotBlank()) {
                            Text(
                                "Catatan: ${ticket.order.note}", color = C.amber,
                                modifier = Modifier.padding(top = 6.dp)
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        PrimaryButton(
                            "Semua siap", Modifier.fillMaxWidth(), color = C.green,
                            icon = Icons.Default.DoneAll
                        ) {
                            // Marks every item of the order done with a single repository call
                            // keyed by order id, rather than looping over the items.
                            scope.launch { App.repo.setOrderItemsDone(ticket.order.id) }
                        }
                    }
                }
    }
}
