/*
 * Settings pages for shop data: dining areas and their tables, users with per-role permissions,
 * payment methods, member types, quick notes and expense categories. Each page reads its list from
 * App.repo through load and draws one SettingsEntry per row. Editing keeps the chosen item in a
 * nullable state, and a non-null value opens a SettingsDialog; an id of 0 marks an item that is
 * not stored yet. Saves and deletes run through App.io on the page's coroutine scope with a toast
 * text, and the action objects or functions receive the dialog's state holders rather than plain
 * values.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.DiningTable
import com.cyretix.pos.data.MemberType
import com.cyretix.pos.data.PayType
import com.cyretix.pos.data.PaymentMethod
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Role
import com.cyretix.pos.data.TableGroup
import com.cyretix.pos.data.User
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.load
import kotlinx.coroutines.launch

// ── Meja & area ──
@Composable
fun TablePage() {
    val scope = rememberCoroutineScope()
    // The areas are read once through load, and each area later loads its own tables.
    val groups by load { App.repo.tableGroups() }
    var editGroup by remember { mutableStateOf<TableGroup?>(null) }
    // Holds the area whose bulk-add dialog is open; null keeps that dialog closed.
    var bulk by remember { mutableStateOf<TableGroup?>(null) }
    // Kept as a MutableState object rather than a delegate because TablePageChoiceRow receives it
    // and can set the table to edit.
    val editTable = remember { mutableStateOf<DiningTable?>(null) }
    SettingsColumn {
        // A new area has id 0 and takes the current area count as its last value, so with three
        // areas it gets 3.
        PrimaryButton("Tambah area") { editGroup = TableGroup(0, "", groups.orEmpty().size) }
        // key(g.id) ties each area's remembered load state to its id, so adding or removing an
        // area does not hand one area's tables to another.
        groups.orEmpty().forEach { g -> key(g.id) {
            val tables by load(g.id) { App.repo.tables(g.id) }
            // The subtitle counts the area's tables; tapping opens the area dialog, and the
            // trailing lambda deletes the area through DeleteTableGroupAction.
            SettingsEntry(g.name, "${tables.orEmpty().size} meja", { editGroup = g }, extra = {
                ChipRow("Meja (ketuk untuk ubah)") { TablePageChoiceRow(tables.orEmpty(), editTable) }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A new table takes the table count plus one as its last value, so an area
                    // holding 5 tables offers 6.
                    GhostButton("Tambah meja", onClick = { editTable.value = DiningTable(0, g.id, "", 4, tables.orEmpty().size + 1) })
                    GhostButton("Tambah beberapa meja", onClick = { bulk = g })
                }
            }) { App.io(scope, "Dihapus") { DeleteTableGroupAction(g)() } }
        } }
    }
    editGroup?.let { g ->
        val name = remember(g) { mutableStateOf(g.name) }
        // The confirm button stays disabled while the name is blank. On confirm the dialog closes
        // at once, without waiting for the save to finish.
        SettingsDialog(if (g.id == 0L) "Area baru" else "Ubah area", { editGroup = null }, name.value.isNotBlank(), {
            App.io(scope, "Tersimpan") { SaveTableGroupNameAction(g, name)() }; editGroup = null
        }) { Field("Nama area", name.value, { name.value = it }) }
    }
    // The states below are remembered with t as key, so opening a different table starts from that
    // table's own values.
    editTable.value?.let { t ->
        val name = remember(t) { mutableStateOf(t.name) }
        val seats = remember(t) { mutableIntStateOf(t.seats) }
        SettingsDialog(if (t.id == 0L) "Meja baru" else "Ubah meja", { editTable.value = null }, name.value.isNotBlank(), {
            App.io(scope, "Tersimpan") { SaveTableAction(t, name, seats)() }; editTable.value = null
        }) {
            Field("Nama meja", name.value, { name.value = it })
            // Text that is not a number becomes 0, so clearing the field shows "0" instead of an
            // empty box.
            Field("Kursi", seats.intValue.toString(), { seats.intValue = it.toIntOrNull() ?: 0 }, numeric = true)
            // Only a stored table (id not 0) can be deleted; a new one has nothing to remove yet.
            if (t.id != 0L) GhostButton("Hapus meja", color = C.red, onClick = {
                App.io(scope, "Dihapus") { DeleteTableAction(t)() }; editTable.value = null
            })
        }
    }
    // The bulk dialog starts at 4 tables with an empty name prefix.
    bulk?.let { g ->
        val count = remember(g) { mutableIntStateOf(4) }
        val prefix = remember(g) { mutableStateOf("") }
        // Confirm needs a count above 0, and because bad input maps to 0, an empty or non-numeric
        // field keeps it disabled.
        SettingsDialog("Tambah meja di ${g.name}", { bulk = null }, count.intValue > 0, {
            App.io(scope, "Tersimpan") { CreateTablesAction(g, count, prefix)() }; bulk = null
        }) {
            Field("Jumlah meja", count.intValue.toString(), { count.intValue = it.toIntOrNull() ?: 0 }, numeric = true)
            Field("Awalan nama (mis. T)", prefix.value, { prefix.value = it })
        }
    }
}

// ── User & hak akses ──
@Composable
fun UserPage() {
    val scope = rememberCoroutineScope()
    // Kept as a state object because saveUserPage receives it whole together with the dialog's
    // fields.
    val users = load { App.repo.users() }
    val editing = remember { mutableStateOf<User?>(null) }
    // Selects the role shown in the permission panel, starting at KASIR.
    val role = remember { mutableStateOf(Role.KASIR) }
    // role.value is the load key, so picking another role reloads that role's permissions.
    val perms by load(role.value) { App.repo.perms(role.value) }
    SettingsColumn {
        // A new user starts with the KASIR role and an active flag of true.
        PrimaryButton("Tambah user") { editing.value = User(0, "", "", Role.KASIR, 0, true) }
        // The subtitle joins role, hourly pay and "Nonaktif" with dots, dropping blanks, so an
        // active user shows two parts. Users have no delete action here.
        users.value.orEmpty().forEach { u ->
            SettingsEntry(u.name, listOf(u.role.label, "${Money.rp(u.hourlyPay)}/jam", if (u.active) "" else "Nonaktif")
                .filter { it.isNotBlank() }.joinToString(" · "), { editing.value = u }, onDelete = null)
        }
        SectionLabel("Hak akses per role")
        Panel {
            Row { RoleChoices(role) }
            // OWNER shows a note and no switches. Every other role gets one switch per Perm,
            // checked when the loaded set holds it, and each toggle calls SetPermAction at once.
            if (role.value == Role.OWNER) Text("Owner selalu punya semua hak akses", color = C.muted)
            else Perm.entries.forEach { p ->
                SwitchRow(p.label, p in perms.orEmpty()) { on -> App.io(scope) { SetPermAction(p, on, role)() } }
            }
        }
    }
    // key(u) scopes the unkeyed remember calls below to this user, so choosing another user resets
    // every field and clears the error text.
    editing.value?.let { u -> key(u) {
        val name = remember { mutableStateOf(u.name) }
        val pin = remember { mutableStateOf(u.pin) }
        val r = remember { mutableStateOf(u.role) }
        val pay = remember { mutableStateOf(u.hourlyPay) }
        val active = remember { mutableStateOf(u.active) }
        val err = remember { mutableStateOf("") }
        SettingsDialog(if (u.id == 0L) "User baru" else "Ubah user", { editing.value = null },
            name.value.isNotBlank() && pin.value.isNotBlank(), {
                // This save runs in its own launch and does not clear editing here; saveUserPage
                // gets editing and err, so the dialog can stay open and show an error.
                scope.launch { saveUserPage(scope, u, pin, users, err, r, active, name, pay, editing) }
            }) {
            Field("Nama", name.value, { name.value = it })
            // Only digits are kept, so typing "12a3" stores "123".
            Field("PIN", pin.value, { pin.value = it.filter(Char::isDigit) }, numeric = true)
            Row { RoleChoices(r) }
            MoneyField("Gaji per jam", pay.value) { pay.value = it }
            SwitchRow("Aktif", active.value) { active.value = it }
            if (err.value.isNotBlank()) Text(err.value, color = C.red)
        }
    } }
}

// ── Metode bayar ──
private val payTypes = listOf(PayType.CASH to "Tunai", PayType.NONCASH to "Non-tunai",
    PayType.DEPOSIT to "Deposit member", PayType.POINTS to "Poin member")

/**
 * payTypes pairs each PayType with its shown label and feeds both the row subtitles and the type
 * chips below.
 */
@Composable
fun PaymentPage() {
    val scope = rememberCoroutineScope()
    val methods by load { App.repo.paymentMethods() }
    var edit by remember { mutableStateOf<PaymentMethod?>(null) }
    SettingsColumn {
        // A new method starts as NONCASH with the drawer off, active on, and the current method
        // count as its last value.
        PrimaryButton("Tambah metode") { edit = PaymentMethod(0, "", PayType.NONCASH, false, true, methods.orEmpty().size) }
        // Each type label is looked up in payTypes; a type with no entry gives an empty label,
        // which the blank filter drops from the subtitle.
        methods.orEmpty().forEach { m ->
            val type = payTypes.firstOrNull { it.first == m.type }?.second ?: ""
            SettingsEntry(m.name, listOf(type, if (m.openDrawer) "buka laci" else "", if (m.active) "" else "Nonaktif")
                .filter { it.isNotBlank() }.joinToString(" · "), { edit = m }) { App.io(scope, "Dihapus") { deletePaymentMethod(m) } }
        }
    }
    edit?.let { m ->
        val name = remember(m) { mutableStateOf(m.name) }
        // The type is held as an Int state, matching m.type, so PaymentTypes can switch it.
        val type = remember(m) { mutableIntStateOf(m.type) }
        val drawer = remember(m) { mutableStateOf(m.openDrawer) }
        val active = remember(m) { mutableStateOf(m.active) }
        // The order is edited as text, and savePaymentMethod receives that text state.
        val sort = remember(m) { mutableStateOf(m.sort.toString()) }
        SettingsDialog(if (m.id == 0L) "Metode baru" else "Ubah metode", { edit = null }, name.value.isNotBlank(), {
            App.io(scope, "Tersimpan") { savePaymentMethod(m, name, type, drawer, active, sort) }; edit = null
        }) {
            Field("Nama metode", name.value, { name.value = it })
            ChipRow("Jenis") { PaymentTypes(payTypes, type) }
            SwitchRow("Buka laci kas", drawer.value) { drawer.value = it }
            SwitchRow("Aktif", active.value) { active.value = it }
            Field("Urutan", sort.value, { sort.value = it }, numeric = true)
        }
    }
}

// ── Tipe member ──
@Composable
fun MemberPage() {
    val scope = rememberCoroutineScope()
    val types by load { App.repo.memberTypes() }
    var edit by remember { mutableStateOf<MemberType?>(null) }
    SettingsColumn {
        // A new type starts with a 0 percent discount and the values 10_000 and 100 for the two
        // point settings.
        PrimaryButton("Tambah tipe") { edit = MemberType(0, "", 0, 10_000, 100) }
        types.orEmpty().forEach { t ->
            SettingsEntry(t.name, "Diskon ${t.discountPct}% · 1 poin tiap ${Money.rp(t.earnPer)} · 1 poin = ${Money.rp(t.pointValue)}",
                { edit = t }) { App.io(scope, "Dihapus") { deleteMemberType(t) } }
        }
    }
    edit?.let { t ->
        val name = remember(t) { mutableStateOf(t.name) }
        // The discount is edited as text, while the two point amounts stay Money values edited
        // through MoneyField.
        val disc = remember(t) { mutableStateOf(t.discountPct.toString()) }
        val earn = remember(t) { mutableStateOf(t.earnPer) }
        val value = remember(t) { mutableStateOf(t.pointValue) }
        SettingsDialog(if (t.id == 0L) "Tipe baru" else "Ubah tipe", { edit = null }, name.value.isNotBlank(), {
            App.io(scope, "Tersimpan") { saveMemberType(t, name, disc, earn, value) }; edit = null
        }) {
            Field("Nama tipe", name.value, { name.value = it })
            Field("Diskon (%)", disc.value, { disc.value = it }, numeric = true)
            MoneyField("1 poin tiap belanja", earn.value) { earn.value = it }
            MoneyField("Nilai 1 poin", value.value) { value.value = it }
        }
    }
}

// ── Catatan cepat ──
@Composable
fun NotesPage() {
    val scope = rememberCoroutineScope()
    SettingsColumn {
        // Two fixed note kinds share one layout; key(kind) keeps each kind's loaded notes and
        // input text apart.
        listOf("DAPUR" to "Catatan dapur", "VOID" to "Alasan batal").forEach { (kind, label) -> key(kind) {
            val notes by load(kind) { App.repo.notes(kind) }
            val text = remember { mutableStateOf("") }
            SectionLabel(label)
            // Notes have no edit action (null), only delete.
            notes.orEmpty().forEach { n -> SettingsEntry(n.text, "", null) { App.io(scope, "Dihapus") { deleteNote(n) } } }
            // The text is copied before App.io because the field is cleared right after and the
            // save block runs later.
            AddRow(text) { val t = text.value; App.io(scope, "Tersimpan") { saveNote(kind, t) }; text.value = "" }
        } }
    }
}

/** Field + tombol Tambah untuk daftar yang hanya berisi nama. */
@Composable
private fun AddRow(text: MutableState<String>, add: () -> Unit) {
    // The button stays disabled while the text is blank, so whitespace alone cannot be added.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // weight(1f) gives the field the whole width the button leaves free.
        Box(Modifier.weight(1f)) { Field("Baru", text.value, { text.value = it }) }
        PrimaryButton("Tambah", enabled = text.value.isNotBlank(), onClick = add)
    }
}

// ── Kategori pengeluaran ──
@Composable
fun ExpenseCategoryPage() {
    val scope = rememberCoroutineScope()
    val cats by load { App.repo.expenseCategories() }
    val text = remember { mutableStateOf("") }
    SettingsColumn {
        // Each category is taken apart into its id and name; the id is used only to delete.
        cats.orEmpty().forEach { (id, name) ->
            SettingsEntry(name, "", null) { App.io(scope, "Dihapus") { DeleteExpenseCategoryAction(id)() } }
        }
        // The value is trimmed and copied before the field clears, so " Bensin " is saved as
        // "Bensin".
        AddRow(text) { val t = text.value.trim(); App.io(scope, "Tersimpan") { SaveExpenseCategoryAction(t)() }; text.value = "" }
    }
}
