package com.cyretix.pos.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Ingredient
import com.cyretix.pos.data.Item
import com.cyretix.pos.data.Repo
import com.cyretix.pos.data.Vendor
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Choice
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.Pill
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.load
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToLong

/** Angka dari isian jumlah: koma dibaca sebagai titik desimal; kosong atau salah = 0. */
internal fun num(s: String): Double = s.trim().replace(',', '.').toDoubleOrNull() ?: 0.0

/** Rentang 30 hari terakhir (termasuk hari ini) untuk daftar pembelian dan riwayat stok. */
private fun last30(): Pair<Long, Long> = Repo.dayRange(System.currentTimeMillis() - 29 * 86_400_000L, 30)

/** Inventori: bahan & stok, pembelian, stok opname & riwayat, resep menu. */
@Composable
fun InventorySection() {
    var tab by remember { mutableStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        PageHeader("Inventori", "Bahan baku, stok, pembelian & resep") {
            listOf("Bahan", "Pembelian", "Opname/Riwayat", "Resep").forEachIndexed { i, t -> Choice(t, tab == i) { tab = i } }
        }
        Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
            when (tab) {
                0 -> IngredientsTab()
                1 -> PurchasesTab()
                2 -> StockTab()
                else -> RecipesTab()
            }
        }
    }
}

/** Daftar bahan (yang di bawah minimum ditandai); baru/ubah, laras stok, hapus. */
@Composable
private fun IngredientsTab() {
    val scope = rememberCoroutineScope()
    val list by load { App.repo.ingredients() }
    var editing by remember { mutableStateOf<Ingredient?>(null) }
    var adjusting by remember { mutableStateOf<Ingredient?>(null) }
    var deleting by remember { mutableStateOf<Ingredient?>(null) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel("Bahan baku")
        Spacer(Modifier.weight(1f))
        PrimaryButton("Bahan baru") { editing = Ingredient(0, "", "gr", 0.0, 0.0, 0.0, true) }
    }
    if (list?.isEmpty() == true) Text("Belum ada bahan", color = C.muted)
    list.orEmpty().forEach { i ->
        Panel {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(i.name, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(end = 8.dp))
                        if (i.low) Pill("Menipis", C.red)
                    }
                    Text("Stok ${Money.qty(i.stock)} ${i.unit} · min ${Money.qty(i.minStock)} · ${Money.rp(i.costPerUnit.roundToLong())}/${i.unit}",
                        style = MaterialTheme.typography.bodySmall, color = if (i.low) C.red else C.muted)
                }
                TextButton({ adjusting = i }) { Text("Laras") }
                TextButton({ editing = i }) { Text("Ubah") }
                TextButton({ deleting = i }) { Text("Hapus", color = C.red) }
            }
        }
    }

    editing?.let { i -> IngredientDialog(scope, i) { editing = null } }
    adjusting?.let { i ->
        val kind = remember { mutableStateOf("RUSAK") }
        val note = remember { mutableStateOf("") }
        var qty by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { adjusting = null },
            title = { Text("Laras stok · ${i.name}") },
            text = {
                Column {
                    Row(Modifier.horizontalScroll(rememberScrollState())) { KindChoiceContent(kind)(this) }
                    Field("Jumlah (${i.unit})", qty, { qty = it }, numeric = true)
                    Field("Catatan", note.value, { note.value = it })
                }
            },
            confirmButton = {
                PrimaryButton("Simpan", enabled = num(qty) > 0.0) {
                    // TAMBAH menambah stok; RUSAK, HILANG dan PAKAI menguranginya.
                    val delta = if (kind.value == "TAMBAH") num(qty) else -num(qty)
                    App.io(scope, "Tersimpan") { adjustStockAction(i, delta, kind, note) }
                    adjusting = null
                }
            },
            dismissButton = { TextButton({ adjusting = null }) { Text("Batal") } },
        )
    }
    deleting?.let { i ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("Hapus bahan?") },
            text = { Text("${i.name} beserta baris resepnya") },
            confirmButton = {
                PrimaryButton("Ya, hapus", color = C.red) {
                    App.io(scope, "Dihapus") { deleteIngredientAction(i) }
                    deleting = null
                }
            },
            dismissButton = { TextButton({ deleting = null }) { Text("Batal") } },
        )
    }
}

/** Bahan baru atau ubah bahan; stok awal hanya untuk bahan baru (Repo.saveIngredient tidak mengubah stok). */
@Composable
private fun IngredientDialog(scope: CoroutineScope, i: Ingredient, close: () -> Unit) {
    val new = i.id == 0L
    var name by remember { mutableStateOf(i.name) }
    val unit = remember { mutableStateOf(i.unit) }
    var stock by remember { mutableStateOf("") }
    var min by remember { mutableStateOf(if (new) "" else Money.qty(i.minStock)) }
    var cost by remember { mutableStateOf(if (new) "" else Money.qty(i.costPerUnit)) }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(if (new) "Bahan baru" else "Ubah bahan") },
        text = {
            Column {
                Field("Nama", name, { name = it })
                Row(Modifier.horizontalScroll(rememberScrollState())) { UnitChoiceContent(unit)(this) }
                if (new) Field("Stok awal", stock, { stock = it }, numeric = true)
                Field("Stok minimum", min, { min = it }, numeric = true)
                Field("Harga per satuan", cost, { cost = it }, numeric = true)
            }
        },
        confirmButton = {
            PrimaryButton("Simpan", enabled = name.isNotBlank()) {
                val saved = i.copy(name = name.trim(), unit = unit.value, stock = if (new) num(stock) else i.stock,
                    minStock = num(min), costPerUnit = num(cost))
                App.io(scope, "Tersimpan") { App.repo.saveIngredient(saved) }
                close()
            }
        },
        dismissButton = { TextButton(close) { Text("Batal") } },
    )
}

/** Pembelian baru (vendor + baris bahan) dan daftar pembelian 30 hari. */
@Composable
private fun PurchasesTab() {
    val scope = rememberCoroutineScope()
    val (s, e) = last30()
    val vendors by load { App.repo.vendors() }
    val ings by load { App.repo.ingredients() }
    val list by load(s) { App.repo.purchases(s, e) }
    val vendor = remember { mutableStateOf<Vendor?>(null) }
    val lineIng = remember { mutableStateOf<Ingredient?>(null) }
    val pickIng = remember { mutableStateOf(false) }
    val lineQty = remember { mutableStateOf("") }
    val lineTotal = remember { mutableStateOf(0L) }
    val lines = remember { mutableStateListOf<Repo.PurchaseLine>() }
    var note by remember { mutableStateOf("") }
    var newVendor by remember { mutableStateOf(false) }

    SectionLabel("Pembelian baru")
    Panel {
        Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            vendors.orEmpty().forEach { v ->
                Choice(v.name, vendor.value?.id == v.id) { vendor.value = if (vendor.value?.id == v.id) null else v }
            }
            TextButton({ newVendor = true }) { Text("+ Vendor") }
            vendor.value?.let { v ->
                TextButton({ App.io(scope, "Dihapus") { App.repo.deleteVendor(v.id) }; vendor.value = null }) {
                    Text("Hapus vendor", color = C.red)
                }
            }
        }
        PurchaseLineForm(lineIng, pickIng, lineQty, lineTotal, lines)(this)
        lines.forEach { l ->
            KV("${l.ingredient.name} · ${Money.qty(l.qty)} ${l.ingredient.unit} × ${Money.rp(l.unitCost.roundToLong())}",
                Money.rp((l.qty * l.unitCost).roundToLong()))
        }
        KV("Total", Money.rp(lines.sumOf { it.qty * it.unitCost }.roundToLong()), bold = true)
        Field("Catatan", note, { note = it })
        PrimaryButton("Simpan pembelian", enabled = lines.isNotEmpty()) {
            val v = vendor.value
            val ls = lines.toList()
            val n = note.trim()
            App.io(scope, "Tersimpan") { App.repo.recordPurchase(v, ls, n, App.staff, false) }
            lines.clear()
            note = ""
        }
    }
    SectionLabel("Pembelian 30 hari terakhir")
    Panel {
        if (list?.isEmpty() == true) Text("Belum ada pembelian", color = C.muted)
        list.orEmpty().forEach { p ->
            KV("${Fmt.dateTime(p.at)} · ${p.vendorName.ifBlank { "-" }} · ${p.staff}", Money.rp(p.total))
        }
    }

    if (pickIng.value) AlertDialog(
        onDismissRequest = { pickIng.value = false },
        title = { Text("Pilih bahan") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                ings.orEmpty().forEach { i ->
                    TextButton({ lineIng.value = i; pickIng.value = false }) { Text("${i.name} (${i.unit})") }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton({ pickIng.value = false }) { Text("Batal") } },
    )
    if (newVendor) {
        var name by remember { mutableStateOf("") }
        var contact by remember { mutableStateOf("") }
        var phone by remember { mutableStateOf("") }
        var address by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { newVendor = false },
            title = { Text("Vendor baru") },
            text = {
                Column {
                    Field("Nama", name, { name = it })
                    Field("Kontak", contact, { contact = it })
                    Field("Telepon", phone, { phone = it })
                    Field("Alamat", address, { address = it })
                }
            },
            confirmButton = {
                PrimaryButton("Simpan", enabled = name.isNotBlank()) {
                    val v = Vendor(0, name.trim(), contact.trim(), phone.trim(), address.trim())
                    App.io(scope, "Tersimpan") { App.repo.saveVendor(v) }
                    newVendor = false
                }
            },
            dismissButton = { TextButton({ newVendor = false }) { Text("Batal") } },
        )
    }
}

/** Stok opname (hasil hitung fisik per bahan) dan riwayat gerakan stok 30 hari. */
@Composable
private fun StockTab() {
    val scope = rememberCoroutineScope()
    val (s, e) = last30()
    val ings by load { App.repo.ingredients() }
    val moves by load(s) { App.repo.stockMoves(null, s, e) }
    val counts = remember { mutableStateMapOf<Long, String>() }

    SectionLabel("Stok opname")
    Panel {
        ings.orEmpty().forEach { i ->
            Field("${i.name} · sistem ${Money.qty(i.stock)} ${i.unit}", counts[i.id] ?: "", { counts[i.id] = it }, numeric = true)
        }
        // Hanya bahan yang diisi yang dihitung; yang kosong tidak berubah.
        PrimaryButton("Simpan opname", enabled = counts.values.any { it.isNotBlank() }) {
            val c = counts.filterValues { it.isNotBlank() }.mapValues { num(it.value) }
            App.io(scope, "Tersimpan") { App.repo.stockOpname(c, App.staff) }
            counts.clear()
        }
    }
    SectionLabel("Riwayat stok 30 hari terakhir")
    Panel {
        if (moves?.isEmpty() == true) Text("Belum ada gerakan stok", color = C.muted)
        moves.orEmpty().forEach { m ->
            Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(Fmt.dateTime(m.at), color = C.muted, modifier = Modifier.padding(end = 8.dp))
                Pill(m.kind, if (m.qty < 0) C.red else C.green)
                Text(listOf(m.ingredientName, m.ref, m.note, m.staff).filter { it.isNotBlank() }.joinToString(" · "),
                    color = C.ink, modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                Text((if (m.qty > 0) "+" else "") + Money.qty(m.qty) + " " + m.unit,
                    color = if (m.qty < 0) C.red else C.green, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** Resep menu: baris bahan per item (dipotong dari stok saat dibayar) dan biaya bahannya. */
@Composable
private fun RecipesTab() {
    val scope = rememberCoroutineScope()
    val items by load { App.repo.items() }
    val ings by load { App.repo.ingredients() }
    var item by remember { mutableStateOf<Item?>(null) }
    val recipe by load(item) { item?.let { App.repo.recipe(it.id) } }
    val cost by load(item) { item?.let { App.repo.recipeCost(it.id) } }
    var ing by remember { mutableStateOf<Ingredient?>(null) }
    var qty by remember { mutableStateOf("") }

    SectionLabel("Menu")
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        items.orEmpty().forEach { i -> Choice(i.name, item?.id == i.id) { item = i } }
    }
    val sel = item
    if (sel == null) {
        Text("Pilih menu untuk melihat resepnya", color = C.muted)
        return
    }
    SectionLabel("Resep ${sel.name}")
    Panel {
        if (recipe?.isEmpty() == true) Text("Belum ada bahan", color = C.muted)
        recipe.orEmpty().forEach { r ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(r.ingredientName, color = C.ink, modifier = Modifier.weight(1f))
                Text("${Money.qty(r.qty)} ${r.unit}", color = C.muted)
                TextButton({ App.io(scope, "Dihapus") { App.repo.deleteRecipeLine(r.id) } }) { Text("Hapus", color = C.red) }
            }
        }
        KV("Biaya bahan", Money.rp(cost ?: 0L), bold = true)
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            ings.orEmpty().forEach { g -> Choice(g.name, ing?.id == g.id) { ing = g } }
        }
        Field("Jumlah (${ing?.unit ?: "-"})", qty, { qty = it }, numeric = true)
        PrimaryButton("Tambah bahan", enabled = ing != null && num(qty) > 0.0) {
            val g = ing!!
            val q = num(qty)
            App.io(scope, "Tersimpan") { App.repo.saveRecipeLine(sel.id, null, g.id, q) }
            ing = null
            qty = ""
        }
    }
}
