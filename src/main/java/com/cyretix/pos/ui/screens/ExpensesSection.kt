package com.cyretix.pos.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import com.cyretix.pos.data.Repo
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.domain.Money
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Choice
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.load

/** Pengeluaran satu hari beserta totalnya; tambah (boleh dibayar dari laci) dan hapus. */
@Composable
fun ExpensesSection() {
    val scope = rememberCoroutineScope()
    var day by remember { mutableStateOf(System.currentTimeMillis()) }
    val (s, e) = Repo.dayRange(day)
    val list by load(s) { App.repo.expenses(s, e) }
    val cats = load { App.repo.expenseCategories().map { it.second } }
    var adding by remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(0L) }
    val items = list ?: emptyList()

    Column(Modifier.fillMaxSize()) {
        PageHeader("Pengeluaran", "${Fmt.date(s)} · total ${Money.rp(items.sumOf { it.amount })}") {
            GhostButton("‹") { day = s - 1 }
            GhostButton("Hari ini") { day = System.currentTimeMillis() }
            GhostButton("›") { day = e + 1 }
            PrimaryButton("Tambah") { adding = true }
        }
        LazyColumn(Modifier.padding(horizontal = 16.dp)) {
            if (list != null && items.isEmpty()) item { Text("Belum ada pengeluaran", color = C.muted) }
            items(
                items.size,
                key = ExpensesItemKey({ it.id }, items),
                contentType = ExpensesItemContentType(ExpensesDefaultContentType, items),
            ) { i ->
                val x = items[i]
                Panel {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${x.category} · ${x.name}", fontWeight = FontWeight.SemiBold)
                            Text(
                                listOf(Fmt.time(x.at), x.staff, if (x.fromDrawer) "dari laci" else "", x.note)
                                    .filter { it.isNotBlank() }.joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall, color = C.muted,
                            )
                        }
                        Text(Money.rp(x.amount), fontWeight = FontWeight.Bold, color = C.red)
                        TextButton(ExpenseDeleteAction(x, deleting)) { Text("Hapus", color = C.red) }
                    }
                }
            }
        }
    }

    if (adding) {
        val cat = remember { mutableStateOf("") }
        val name = remember { mutableStateOf("") }
        val amount = remember { mutableStateOf(0L) }
        val note = remember { mutableStateOf("") }
        val drawer = remember { mutableStateOf(true) }
        AlertDialog(
            onDismissRequest = { adding = false },
            title = { Text("Pengeluaran baru") },
            text = {
                Column {
                    Row(Modifier.horizontalScroll(rememberScrollState())) { ExpenseCategoryChoices(cats, cat)(this) }
                    Field("Nama", name.value, { name.value = it })
                    MoneyField("Jumlah", amount.value) { amount.value = it }
                    Field("Catatan", note.value, { note.value = it })
                    Row { Choice("Dibayar dari laci kas", drawer.value) { drawer.value = !drawer.value } }
                }
            },
            confirmButton = {
                PrimaryButton("Simpan", enabled = cat.value.isNotBlank() && name.value.isNotBlank() && amount.value > 0) {
                    App.io(scope, "Tersimpan") { saveExpense(cat, name, amount, note, drawer) }
                    adding = false
                }
            },
            dismissButton = { TextButton({ adding = false }) { Text("Batal") } },
        )
    }

    if (deleting.value != 0L) {
        val id = deleting.value
        AlertDialog(
            onDismissRequest = { deleting.value = 0L },
            title = { Text("Hapus pengeluaran?") },
            text = { Text(items.find { it.id == id }?.let { "${it.name} · ${Money.rp(it.amount)}" } ?: "") },
            confirmButton = {
                PrimaryButton("Ya, hapus", color = C.red) {
                    App.io(scope, "Dihapus") { removeExpense(id) }
                    deleting.value = 0L
                }
            },
            dismissButton = { TextButton({ deleting.value = 0L }) { Text("Batal") } },
        )
    }
}
