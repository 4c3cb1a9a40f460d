/*
 * Supplies a shared list row, form dialog and chip row for settings pages. These are used for
 * categories, menu items, modifier groups with their options, and discounts. Each page loads its
 * rows through load and keeps a nullable edit state whose value opens a SettingsDialog. Saves and
 * deletes go to App.io with the page's coroutine scope. Form fields are copied into remembered
 * state when a dialog opens. The save actions receive those holders, or a copy of the record with
 * some fields already applied, and then clear the edit state to close.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Category
import com.cyretix.pos.data.Discount
import com.cyretix.pos.data.Item
import com.cyretix.pos.data.Modifier as Mod
import com.cyretix.pos.data.ModifierGroup
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Choice
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.load
import com.cyretix.pos.ui.rememberItemPhoto
import kotlinx.coroutines.CoroutineScope

/** Satu baris daftar pengaturan: judul, keterangan, tombol Ubah dan Hapus. */
@Composable
internal fun SettingsEntry(
    title: String, sub: String, onEdit: (() -> Unit)?, extra: @Composable ColumnScope.() -> Unit = {}, onDelete: (() -> Unit)?,
) {
    // A null onEdit or onDelete hides that button. extra comes before onDelete in the parameters,
    // so a trailing lambda is the delete action, which is how every caller here uses it.
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold, color = C.ink)
                if (sub.isNotBlank()) Text(sub, style = MaterialTheme.typography.bodySmall, color = C.muted)
            }
            onEdit?.let { GhostButton("Ubah", onClick = it) }
            onDelete?.let { GhostButton("Hapus", color = C.red, onClick = it) }
        }
        extra()
    }
}

/** Dialog form pengaturan: isi yang bisa digulir, Simpan dan Batal. */
@Composable
internal fun SettingsDialog(title: String, close: () -> Unit, enabled: Boolean, save: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // save does not close the dialog by itself, so each caller's save lambda clears its own edit
    // state. Batal and a dismiss request call close.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton(save, enabled = enabled) { Text("Simpan") } },
        dismissButton = { TextButton(close) { Text("Batal") } },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), content = content) },
        containerColor = C.surface,
    )
}

@Composable
internal fun ChipRow(label: String, content: @Composable RowScope.() -> Unit) {
    // The label goes into the caller's layout first, followed by a row that scrolls sideways when
    // the chips do not fit.
    Text(label, color = C.muted)
    Row(Modifier.horizontalScroll(rememberScrollState()), content = content)
}

// ── Kategori menu ──
@Composable
fun CategoryPage() {
    val scope = rememberCoroutineScope()
    val cats by load { App.repo.categories() }
    // printers is kept as a State rather than delegated, so the same holder can be passed to
    // CategoryPrinterChoices.
    val printers = load { App.repo.printers() }
    var edit by remember { mutableStateOf<Category?>(null) }
    SettingsColumn {
        // A new category takes the current number of categories as its order, and its id 0 makes
        // the dialog title read as new.
        PrimaryButton("Tambah kategori") { edit = Category(0, "", "#80D8FF", cats.orEmpty().size, null, true) }
        // The printer name shows "Default dapur" when a category has no printer or its printer is
        // not among those loaded.
        cats.orEmpty().forEach { c ->
            val printer = printers.value?.firstOrNull { it.id == c.printerId }?.name ?: "Default dapur"
            // Blank parts are dropped before joining, so an active category shows only its colour
            // and printer, for example "#80D8FF · Default dapur".
            SettingsEntry(c.name, listOf(c.color, printer, if (c.active) "" else "Nonaktif").filter { it.isNotBlank() }.joinToString(" · "),
                { edit = c }) { App.io(scope, "Dihapus") { categoryDeleteAction(c) } }
        }
    }
    edit?.let { c ->
        val name = remember(c) { mutableStateOf(c.name) }
        val color = remember(c) { mutableStateOf(c.color) }
        // The form is keyed on c, so opening a different category refills it. The order is kept as
        // text for the numeric field.
        val sort = remember(c) { mutableStateOf(c.sort.toString()) }
        val printer = remember(c) { mutableStateOf(c.printerId) }
        val active = remember(c) { mutableStateOf(c.active) }
        SettingsDialog(if (c.id == 0L) "Kategori baru" else "Ubah kategori", { edit = null }, name.value.isNotBlank(), {
            App.io(scope, "Tersimpan") { categorySaveAction(c, name, color, sort, printer, active) }; edit = null
        }) {
            Field("Nama kategori", name.value, { name.value = it })
            Field("Warna (#RRGGBB)", color.value, { color.value = it })
            Field("Urutan", sort.value, { sort.value = it }, numeric = true)
            ChipRow("Printer tujuan") { CategoryPrinterChoices(printer, printers) }
            SwitchRow("Aktif", active.value) { active.value = it }
        }
    }
}

// ── Menu ──
@Composable
fun MenuPage() {
    val scope = rememberCoroutineScope()
    val cats = load { App.repo.categories() }
    val items by load { App.repo.items() }
    var edit by remember { mutableStateOf<Item?>(null) }
    SettingsColumn {
        PrimaryButton("Tambah menu") {
            // The new item takes the first loaded category, or none when categories are empty or
            // not loaded yet, and uses the current item count as its order.
            edit = Item(0, cats.value?.firstOrNull()?.id, "", 0, 0, 0, 0, "", true, items.orEmpty().size,
                emptyList(), false, true, null, false)
        }
        (cats.value.orEmpty().map { it.id to it.name } + (null to "Tanpa kategori")).forEach { (cid, label) ->
            val list = items.orEmpty().filter { it.categoryId == cid }
            // Items are grouped under each loaded category in list order, then those with no
            // category go under "Tanpa kategori". An item whose non-null category id matches no
            // loaded category appears in no group, and an empty group gets no heading.
            if (list.isNotEmpty()) SectionLabel(label)
            list.forEach { i ->
                val flags = listOf(if (i.soldOut) "Habis" else "", if (i.active) "" else "Nonaktif").filter { it.isNotBlank() }
                // The subtitle always shows price and cost, followed by "Habis" and "Nonaktif"
                // when they apply.
                SettingsEntry(i.name, (listOf(Money.rp(i.price), "HPP ${Money.rp(i.cost)}") + flags).joinToString(" · "),
                    { edit = i }) { App.io(scope, "Dihapus") { deleteItem(i) } }
            }
        }
    }
    edit?.let { ItemDialog(it, cats, scope) { edit = null } }
}

@Composable
private fun ItemDialog(i: Item, cats: State<List<Category>?>, scope: CoroutineScope, close: () -> Unit) {
    val printers = load { App.repo.printers() }
    val groups = load { App.repo.modifierGroups() }
    // The item's modifier groups are copied into a snapshot list, so toggling chips changes only
    // this copy.
    val mg = remember { mutableStateListOf(*i.modifierGroups.toTypedArray()) }
    val name = remember { mutableStateOf(i.name) }
    val cat = remember { mutableStateOf(i.categoryId) }
    val price = remember { mutableStateOf(i.price) }
    val priceTa = remember { mutableStateOf(i.priceTakeaway) }
    val priceDl = remember { mutableStateOf(i.priceDelivery) }
    val cost = remember { mutableStateOf(i.cost) }
    val barcode = remember { mutableStateOf(i.barcode) }
    val sort = remember { mutableStateOf(i.sort.toString()) }
    val printer = remember { mutableStateOf(i.printerId) }
    val ask = remember { mutableStateOf(i.askPrice) }
    val disc = remember { mutableStateOf(i.discountable) }
    val active = remember { mutableStateOf(i.active) }
    val soldOut = remember { mutableStateOf(i.soldOut) }
    // newPhoto holds picked image bytes and removePhoto marks the stored photo for removal.
    // Picking clears removePhoto and Hapus foto clears newPhoto, so the two are never both active.
    val newPhoto = remember { mutableStateOf<ByteArray?>(null) }
    val removePhoto = remember { mutableStateOf(false) }
    // A null from the picker leaves both photo values as they were.
    val pick = App.platform.rememberPickImage { b -> if (b != null) { newPhoto.value = b; removePhoto.value = false } }
    val photo = rememberItemPhoto(i.id)
    SettingsDialog(if (i.id == 0L) "Menu baru" else "Ubah menu", close, name.value.isNotBlank(), {
        App.io(scope, "Tersimpan") {
            // SaveItemAction is built from all the holders and invoked immediately inside App.io,
            // and the dialog closes without waiting for it.
            SaveItemAction(mg, i, name, cat, price, priceTa, priceDl, cost, barcode, sort, printer, ask, disc, active, soldOut, newPhoto, removePhoto)()
        }
        close()
    }) {
        Field("Nama menu", name.value, { name.value = it })
        // CategoryChoiceRow returns a row builder, which is invoked here with this row scope as
        // its receiver.
        ChipRow("Kategori") { CategoryChoiceRow(cats, cat)(this) }
        MoneyField("Harga makan di tempat", price.value) { price.value = it }
        MoneyField("Harga take away (kosong = sama)", priceTa.value) { priceTa.value = it }
        MoneyField("Harga delivery (kosong = sama)", priceDl.value) { priceDl.value = it }
        MoneyField("HPP / modal", cost.value) { cost.value = it }
        Field("Barcode", barcode.value, { barcode.value = it })
        Field("Urutan", sort.value, { sort.value = it }, numeric = true)
        ChipRow("Modifier") { ModifierGroupChoices(groups, mg) }
        ChipRow("Printer") { PrinterChoices(printer, printers) }
        SwitchRow("Tanya harga saat dipesan", ask.value) { ask.value = it }
        SwitchRow("Bisa didiskon", disc.value) { disc.value = it }
        SwitchRow("Aktif", active.value) { active.value = it }
        SwitchRow("Habis", soldOut.value) { soldOut.value = it }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A picked image is only announced, not previewed. The stored photo shows at 72 dp
            // unless it is marked for removal.
            when {
                newPhoto.value != null -> Text("Foto baru dipilih", color = C.ink)
                photo != null && !removePhoto.value -> Image(photo, null, Modifier.size(72.dp))
                else -> Text("Belum ada foto", color = C.muted)
            }
            GhostButton("Pilih foto", onClick = pick)
            // Hapus foto appears exactly when a new or stored photo is in effect, matching the
            // first two cases above.
            if (newPhoto.value != null || (photo != null && !removePhoto.value)) {
                GhostButton("Hapus foto", color = C.red, onClick = { newPhoto.value = null; removePhoto.value = true })
            }
        }
    }
}

// ── Modifier / opsi ──
@Composable
fun ModifierPage() {
    val scope = rememberCoroutineScope()
    val groups by load { App.repo.modifierGroups() }
    var editGroup by remember { mutableStateOf<ModifierGroup?>(null) }
    var editMod by remember { mutableStateOf<Mod?>(null) }
    SettingsColumn {
        PrimaryButton("Tambah grup") { editGroup = ModifierGroup(0, "", 0, 1, groups.orEmpty().size) }
        // key ties each group's loaded options to its id, so reordering or deleting groups never
        // hands one group's options to another. The load itself is also given g.id.
        groups.orEmpty().forEach { g -> key(g.id) {
            val mods by load(g.id) { App.repo.modifiers(g.id) }
            SectionLabel(g.name)
            // The subtitle shows the selection range and the order, for example "Pilih 0–1 ·
            // urutan 2".
            SettingsEntry(g.name, "Pilih ${g.minSel}–${g.maxSel} · urutan ${g.sort}", { editGroup = g }) {
                App.io(scope, "Dihapus") { deleteModifierGroup(g) }
            }
            // A zero price reads "Gratis", and any other price is shown with a plus sign.
            mods.orEmpty().forEach { m ->
                SettingsEntry(m.name, if (m.price == 0L) "Gratis" else "+${Money.rp(m.price)}", { editMod = m }) {
                    App.io(scope, "Dihapus") { deleteModifier(m) }
                }
            }
            // The new option is built with this group's id and the number of options loaded for
            // it.
            GhostButton("Tambah opsi ${g.name}", onClick = { editMod = Mod(0, g.id, "", 0, mods.orEmpty().size) })
        } }
    }
    editGroup?.let { g ->
        val name = remember(g) { mutableStateOf(g.name) }
        val min = remember(g) { mutableIntStateOf(g.minSel) }
        val max = remember(g) { mutableIntStateOf(g.maxSel) }
        val sort = remember(g) { mutableStateOf(g.sort.toString()) }
        SettingsDialog(if (g.id == 0L) "Grup baru" else "Ubah grup", { editGroup = null }, name.value.isNotBlank(), {
            // The order text is parsed into the copy before saving, and anything unparsable
            // becomes 0. Name, min and max are passed as holders.
            App.io(scope, "Tersimpan") { saveModifierGroup(g.copy(sort = sort.value.toIntOrNull() ?: 0), name, min, max) }
            editGroup = null
        }) {
            Field("Nama grup", name.value, { name.value = it })
            // An empty or non-numeric entry turns into 0 at once and shows as "0".
            Field("Minimal pilih", min.intValue.toString(), { min.intValue = it.toIntOrNull() ?: 0 }, numeric = true)
            Field("Maksimal pilih", max.intValue.toString(), { max.intValue = it.toIntOrNull() ?: 0 }, numeric = true)
            Field("Urutan", sort.value, { sort.value = it }, numeric = true)
        }
    }
    editMod?.let { m ->
        val name = remember(m) { mutableStateOf(m.name) }
        val price = remember(m) { mutableStateOf(m.price) }
        SettingsDialog(if (m.id == 0L) "Opsi baru" else "Ubah opsi", { editMod = null }, name.value.isNotBlank(), {
            App.io(scope, "Tersimpan") { saveModifier(m, name, price) }; editMod = null
        }) {
            Field("Nama opsi", name.value, { name.value = it })
            MoneyField("Tambahan harga", price.value) { price.value = it }
        }
    }
}

// ── Diskon & promo ──
private val dayNames = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")

@Composable
fun DiscountPage() {
    val scope = rememberCoroutineScope()
    val list by load { App.repo.discounts() }
    var edit by remember { mutableStateOf<Discount?>(null) }
    SettingsColumn {
        PrimaryButton("Tambah diskon") { edit = Discount(0, "", 0, 0, 0, false, "1234567", "", "", emptyList(), true) }
        list.orEmpty().forEach { d ->
            val v = if (d.kind == 0) "${d.value}%" else Money.rp(d.value)
            // kind 0 shows the value as a percent, and any other kind as rupiah. Scope 1 lists
            // item count, days, hours and the automatic flag; any other scope is just "Order". A
            // day digit minus '1' indexes dayNames, so "135" gives "Sen,Rab,Jum", and characters
            // outside '1' to '7' are skipped.
            val w = if (d.scope == 1) "Menu ${d.itemIds.size} · ${d.days.mapNotNull { dayNames.getOrNull(it - '1') }.joinToString(",")} ${d.startTime}–${d.endTime}" +
                (if (d.auto) " · otomatis" else "") else "Order"
            SettingsEntry(d.name, listOf(v, w, if (d.active) "" else "Nonaktif").filter { it.isNotBlank() }.joinToString(" · "),
                { edit = d }) { App.io(scope, "Dihapus") { discountDeleteAction(d) } }
        }
    }
    edit?.let { DiscountDialog(it, scope) { edit = null } }
}

@Composable
private fun DiscountDialog(d: Discount, scope: CoroutineScope, close: () -> Unit) {
    val items by load { App.repo.items() }
    // Item ids are copied into a snapshot list so the chips toggle only this copy. The other
    // fields have no remember key and are taken once when the dialog opens.
    val ids = remember { mutableStateListOf(*d.itemIds.toTypedArray()) }
    val name = remember { mutableStateOf(d.name) }
    val kind = remember { mutableIntStateOf(d.kind) }
    val value = remember { mutableStateOf(d.value) }
    val discountScope = remember { mutableIntStateOf(d.scope) }
    val auto = remember { mutableStateOf(d.auto) }
    val days = remember { mutableStateOf(d.days) }
    val start = remember { mutableStateOf(d.startTime) }
    val end = remember { mutableStateOf(d.endTime) }
    val active = remember { mutableStateOf(d.active) }
    SettingsDialog(if (d.id == 0L) "Diskon baru" else "Ubah diskon", close, name.value.isNotBlank(), {
        // auto is written into a copy of the discount and the other fields are passed as holders.
        // The dialog closes without waiting on App.io.
        App.io(scope, "Tersimpan") { discountSaveAction(d.copy(auto = auto.value), ids, name, kind, value, discountScope, days, start, end, active) }
        close()
    }) {
        Field("Nama diskon", name.value, { name.value = it })
        Row { DiscountKindChoices(kind) }
        // The percent field keeps digits only, and empty input becomes 0. Both branches write the
        // same holder, so switching kind keeps the number.
        if (kind.intValue == 0) Field("Nilai (%)", value.value.toString(), { value.value = it.filter(Char::isDigit).toLongOrNull() ?: 0 }, numeric = true)
        else MoneyField("Nilai (Rp)", value.value) { value.value = it }
        ChipRow("Berlaku untuk") { DiscountScopeChoiceRow(discountScope)(this) }
        // Schedule and item fields appear only for scope 1, but their holders are still passed to
        // the save for every scope.
        if (discountScope.intValue == 1) {
            SwitchRow("Otomatis sesuai jadwal", auto.value) { auto.value = it }
            ChipRow("Hari") { DiscountDayChoiceRow(dayNames, days)(this) }
            Field("Jam mulai (HH:mm)", start.value, { start.value = it })
            Field("Jam selesai (HH:mm)", end.value, { end.value = it })
            ChipRow("Menu") {
                // Tapping a chip adds the item id, or removes it if already present, so this list
                // never gets a duplicate from here.
                items.orEmpty().forEach { i -> Choice(i.name, i.id in ids) { if (i.id in ids) ids.remove(i.id) else ids.add(i.id) } }
            }
        }
        SwitchRow("Aktif", active.value) { active.value = it }
    }
}
