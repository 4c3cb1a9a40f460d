/*
 * Manages customers through three views: a searchable list, a detail pane for the selected id, and
 * an edit dialog used for both creating and updating. On wide screens the list and detail sit side
 * by side; on narrow ones the detail replaces the list while a customer is selected. selected,
 * editing and the member types are shared with CustomersSectionPanel. The detail reads the
 * customer and its member log by id and opens a top-up, points or delete dialog, chosen by a
 * string held in state. Each write is passed to App.io as an action, together with a message.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Customer
import com.cyretix.pos.data.MemberType
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.Pill
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.isWide
import com.cyretix.pos.ui.load
import kotlinx.coroutines.CoroutineScope

/** Daftar pelanggan dengan pencarian; detail member di samping (layar lebar) atau menggantikan daftar. */
@Composable
fun CustomersSection() {
    val scope = rememberCoroutineScope()
    var q by remember { mutableStateOf("") }
    // Keyed on the query text, so each edit restarts the search. The previous result stays on
    // screen until the new one arrives.
    val list by load(q) { App.repo.customers(q) }
    // Kept as State rather than a delegate, so it can be passed on to CustomersSectionPanel.
    val types = load { App.repo.memberTypes() }
    val selected = remember { mutableStateOf<Long?>(null) }
    val editing = remember { mutableStateOf<Customer?>(null) }
    val wide = isWide()

    Column(Modifier.fillMaxSize()) {
        PageHeader("Pelanggan & Member", "${list?.size ?: 0} pelanggan") {
            // A customer with id 0 and blank fields marks a new record; the dialog title checks id
            // == 0 to tell the two cases apart.
            PrimaryButton("Pelanggan baru") { editing.value = Customer(0, "", "", "", "", null, 0, 0, 0, 0) }
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // On narrow screens the list is hidden while a customer is selected.
            if (wide || selected.value == null) Column(Modifier.weight(1f)) {
                Field("Cari nama / telepon", q, { q = it })
                LazyColumn {
                    // Rows are keyed by customer id, so they keep their identity when the search
                    // results change.
                    items(list ?: emptyList(), key = { it.id }) { c ->
                        Panel(Modifier.clickable(onClick = SelectCustomerAction(c, selected))) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(c.name, fontWeight = FontWeight.SemiBold)
                                    Text(c.phone, style = MaterialTheme.typography.bodySmall, color = C.muted)
                                }
                                // A pill appears only once the member types have loaded and one
                                // matches this customer's memberTypeId; otherwise nothing is
                                // shown.
                                types.value?.find { it.id == c.memberTypeId }?.let { Pill(it.name, C.purple) }
                            }
                        }
                    }
                }
            }
            selected.value?.let { id ->
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // CustomersSectionPanel returns a content lambda, which is invoked right away
                    // with the Panel's ColumnScope.
                    Panel { CustomersSectionPanel(id, selected, types, editing)(this) }
                }
            }
        }
    }

    editing.value?.let { cu ->
        val name = remember(cu) { mutableStateOf(cu.name) }
        val phone = remember(cu) { mutableStateOf(cu.phone) }
        val address = remember(cu) { mutableStateOf(cu.address) }
        val note = remember(cu) { mutableStateOf(cu.note) }
        val type = remember(cu) { mutableStateOf(cu.memberTypeId) }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text(if (cu.id == 0L) "Pelanggan baru" else "Ubah pelanggan") },
            text = {
                Column {
                    Field("Nama", name.value, { name.value = it })
                    Field("Telepon", phone.value, { phone.value = it })
                    Field("Alamat", address.value, { address.value = it })
                    Field("Catatan", note.value, { note.value = it })
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        // Uses an empty list while the member types are still loading.
                        CustomerTypeChoices(types.value ?: emptyList(), type)(this)
                    }
                }
            },
            confirmButton = {
                PrimaryButton("Simpan", enabled = name.value.isNotBlank()) {
                    // The text fields are trimmed. The id and all other fields, such as points and
                    // deposit, carry over unchanged from cu through copy.
                    val c = cu.copy(name = name.value.trim(), phone = phone.value.trim(), address = address.value.trim(),
                        note = note.value.trim(), memberTypeId = type.value)
                    App.io(scope, "Tersimpan") { saveCustomerOnly(c) }
                    // The dialog closes right after the save is queued, without waiting for it to
                    // finish.
                    editing.value = null
                }
            },
            dismissButton = { TextButton({ editing.value = null }) { Text("Batal") } },
        )
    }
}

/** Detail member: tipe, poin, deposit, belanja, kunjungan dan riwayat; top up, atur poin, hapus. */
@Composable
fun CustomerDetail(id: Long, types: List<MemberType>, onEdit: (Customer) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val cu by load(id) { App.repo.customer(id) }
    val logs by load(id) { App.repo.memberLogs(id) }
    // An empty string means no dialog. Otherwise "topup", "poin" or "hapus" selects which dialog
    // the when block shows.
    val dialog = remember { mutableStateOf("") }
    // Renders nothing until the customer has loaded, and also when the load yields null.
    val c = cu ?: return

    Text(c.name, style = MaterialTheme.typography.headlineSmall)
    // Joins only the non-blank phone, address and note, separated by dots.
    Text(listOf(c.phone, c.address, c.note).filter { it.isNotBlank() }.joinToString(" · "), color = C.muted)
    KV("Tipe member", types.find { it.id == c.memberTypeId }?.name ?: "Bukan member")
    KV("Poin", Money.dots(c.points))
    KV("Deposit", Money.rp(c.deposit), bold = true)
    KV("Total belanja", Money.rp(c.totalSpent))
    KV("Kunjungan", "${c.visits}x")
    Row(Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GhostButton("Ubah") { onEdit(c) }
        GhostButton("Top up deposit") { dialog.value = "topup" }
        GhostButton("Atur poin") { dialog.value = "poin" }
        GhostButton("Hapus", color = C.red) { dialog.value = "hapus" }
    }
    SectionLabel("Riwayat member")
    val rows = logs ?: emptyList()
    // The message appears only once the logs have loaded and turned out empty, so nothing shows
    // while they load.
    if (logs != null && rows.isEmpty()) Text("Belum ada riwayat", color = C.muted)
    rows.forEach { l ->
        val deposit = l.kind == "DEPOSIT"
        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${if (deposit) "Deposit" else "Poin"} · ${l.ref}")
                Text("${Fmt.dateTime(l.at)} · ${l.staff}", style = MaterialTheme.typography.bodySmall, color = C.muted)
            }
            // Positive amounts get a plus, and negative ones already carry their minus. Zero gets
            // no sign but is still colored green, since only values below zero turn red.
            val sign = if (l.amount > 0) "+" else ""
            Column(horizontalAlignment = Alignment.End) {
                Text(sign + if (deposit) Money.rp(l.amount) else Money.dots(l.amount),
                    color = if (l.amount < 0) C.red else C.green, fontWeight = FontWeight.SemiBold)
                Text("saldo " + if (deposit) Money.rp(l.balance) else Money.dots(l.balance),
                    style = MaterialTheme.typography.bodySmall, color = C.muted)
            }
        }
    }

    when (dialog.value) {
        "topup" -> TopUpDialog(c, dialog, scope)
        "poin" -> PointsDialog(c, dialog, scope)
        "hapus" -> AlertDialog(
            onDismissRequest = { dialog.value = "" },
            title = { Text("Hapus pelanggan?") },
            text = { Text(c.name) },
            confirmButton = {
                PrimaryButton("Ya, hapus", color = C.red) {
                    // The dialog is cleared before the delete is queued, so it is already gone
                    // while the delete runs.
                    dialog.value = ""
                    // Closes once the row is gone; the detail leaves the screen with it.
                    App.io(scope, "Dihapus") { CustomerDeleteAction(c)(); onClose() }
                }
            },
            dismissButton = { TextButton({ dialog.value = "" }) { Text("Batal") } },
        )
    }
}

@Composable
private fun TopUpDialog(c: Customer, dialog: MutableState<String>, scope: CoroutineScope) {
    // This state is remembered inside the dialog, so it resets every time the dialog opens.
    val amount = remember { mutableStateOf(0L) }
    val cash = remember { mutableStateOf(true) }
    AlertDialog(
        onDismissRequest = { dialog.value = "" },
        title = { Text("Top up deposit · ${c.name}") },
        text = {
            Column {
                MoneyField("Jumlah", amount.value) { amount.value = it }
                Row { CustomerCashChoices(cash)(this) }
            }
        },
        confirmButton = {
            PrimaryButton("Top up", enabled = amount.value > 0) {
                // The action receives the amount and cash state holders themselves, not their
                // current values.
                val action = CustomerTopUpAction(c, amount, cash)
                App.io(scope, "Deposit ditambah") { action() }
                // Closes the dialog immediately, without waiting for the top-up to complete.
                dialog.value = ""
            }
        },
        dismissButton = { TextButton({ dialog.value = "" }) { Text("Batal") } },
    )
}

@Composable
private fun PointsDialog(c: Customer, dialog: MutableState<String>, scope: CoroutineScope) {
    var pts by remember { mutableStateOf(0L) }
    val note = remember { mutableStateOf("") }
    // Both buttons use this handler: d is positive to add and negative to subtract. Example:
    // entering 50 and pressing Kurangi passes -50.
    val adjust = { d: Long ->
        val action = CustomerPointsAdjustAction(c, d, note)
        App.io(scope, "Poin diperbarui") { action() }
        dialog.value = ""
    }
    AlertDialog(
        onDismissRequest = { dialog.value = "" },
        title = { Text("Atur poin · ${c.name}") },
        text = {
            Column {
                Text("Poin sekarang: ${Money.dots(c.points)}", color = C.muted)
                // Keeps digits only, capped at 9, so the largest entry is 999,999,999. Zero is
                // shown as an empty field.
                Field("Jumlah poin", if (pts == 0L) "" else pts.toString(),
                    { s -> pts = s.filter { it.isDigit() }.take(9).toLongOrNull() ?: 0L }, numeric = true)
                Field("Catatan", note.value, { note.value = it })
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons stay disabled until a positive amount has been entered.
                GhostButton("Kurangi", color = C.red, enabled = pts > 0) { adjust(-pts) }
                PrimaryButton("Tambah", enabled = pts > 0) { adjust(pts) }
            }
        },
        dismissButton = { TextButton({ dialog.value = "" }) { Text("Batal") } },
    )
}
