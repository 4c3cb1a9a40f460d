/*
 * Shows the reservations of one day as cards and edits one at a time in a dialog.
 * ReservationsSection keeps the chosen day as a timestamp, turns it into a start and an end with
 * Repo.dayRange, and loads that range. A card click or the new button puts a Reservation into the
 * shared editing state, which opens ReservationDialog. The dialog keeps its own copy of every
 * field, builds the time with at from its day start plus the chosen hour and minute, passes the
 * save or delete to App.io, and clears editing to close.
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Repo
import com.cyretix.pos.data.Reservation
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Choice
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.load
import kotlinx.coroutines.CoroutineScope
import java.util.Calendar

/** Reservasi satu hari sebagai kartu; tap kartu untuk mengubah. */
@Composable
fun ReservationsSection(openOrder: (Long) -> Unit) {
    val scope = rememberCoroutineScope()
    // Any instant inside the wanted day works here, because only the range that Repo.dayRange
    // derives from it is used below.
    var day by remember { mutableStateOf(System.currentTimeMillis()) }
    val (s, e) = Repo.dayRange(day)
    // s is passed to load along with the query. list stays null until an answer arrives, so during
    // that time neither the empty notice nor any card shows.
    val list by load(s) { App.repo.reservations(s, e) }
    val editing = remember { mutableStateOf<Reservation?>(null) }

    Column(Modifier.fillMaxSize()) {
        PageHeader("Reservasi", Fmt.date(s)) {
            // Stepping to s - 1 or e + 1 selects whichever range holds the instant just outside
            // the current one.
            GhostButton("‹") { day = s - 1 }
            GhostButton("Hari ini") { day = System.currentTimeMillis() }
            GhostButton("›") { day = e + 1 }
            // A new reservation starts at 19:00 of the shown day.
            PrimaryButton("Reservasi baru") { editing.value = Reservation(0, "", "", 2, null, "", at(s, 19, 0), "", 0, 0) }
        }
        LazyColumn(Modifier.padding(horizontal = 16.dp)) {
            if (list?.isEmpty() == true) item { Text("Belum ada reservasi", color = C.muted) }
            items(list ?: emptyList(), key = { it.id }) { r ->
                Panel(Modifier.clickable(onClick = SelectReservation(r, editing))) { ReservationCard(r, scope, openOrder) }
            }
        }
    }
    // The dialog exists only while editing holds a reservation, and every way out of it sets
    // editing back to null.
    editing.value?.let { ReservationDialog(it, editing, scope) }
}

/** [day] at [hour]:[minute]:00.000 (local time). */
private fun at(day: Long, hour: Int, minute: Int): Long = Calendar.getInstance().apply {
    // The date comes from day in the default time zone and only the clock fields are replaced. So
    // at(s, 19, 0) on any instant of a date gives that date at 19:00:00.000.
    timeInMillis = day
    set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

@Composable
private fun ReservationDialog(r: Reservation, editing: MutableState<Reservation?>, scope: CoroutineScope) {
    val tables by load { App.repo.tables() }
    // Every remembered value is keyed on r, so handing in a different reservation resets the whole
    // form. cal only seeds the hour and minute.
    val cal = remember(r) { Calendar.getInstance().apply { timeInMillis = r.at } }
    val name = remember(r) { mutableStateOf(r.name) }
    val phone = remember(r) { mutableStateOf(r.phone) }
    val guests = remember(r) { mutableIntStateOf(r.guests) }
    val dp = remember(r) { mutableStateOf(r.dp) }
    val note = remember(r) { mutableStateOf(r.note) }
    val hour = remember(r) { mutableIntStateOf(cal.get(Calendar.HOUR_OF_DAY)) }
    val minute = remember(r) { mutableIntStateOf(cal.get(Calendar.MINUTE)) }
    // The dialog has its own day, separate from the list's day, and it starts at the reservation's
    // time.
    var day by remember(r) { mutableStateOf(r.at) }
    var tableId by remember(r) { mutableStateOf(r.tableId) }
    val (s, e) = Repo.dayRange(day)

    AlertDialog(
        onDismissRequest = { editing.value = null },
        title = { Text(if (r.id == 0L) "Reservasi baru" else "Ubah reservasi") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Field("Nama", name.value, { name.value = it })
                Field("Telepon", phone.value, { phone.value = it })
                // Zero guests shows as an empty field. Input keeps at most three digits, so "12a5"
                // becomes 125 and text with no digits becomes 0, which keeps Simpan disabled.
                Field("Jumlah tamu", if (guests.intValue == 0) "" else guests.intValue.toString(),
                    { v -> guests.intValue = v.filter { it.isDigit() }.take(3).toIntOrNull() ?: 0 }, numeric = true)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GhostButton("‹") { day = s - 1 }
                    Text(Fmt.date(s))
                    GhostButton("›") { day = e + 1 }
                }
                Row(Modifier.horizontalScroll(rememberScrollState())) { HourChoices(hour) }
                Row { MinuteChoices(minute) }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    Choice("Tanpa meja", tableId == null) { tableId = null }
                    tables?.forEach { t -> Choice(t.name, tableId == t.id) { tableId = t.id } }
                }
                MoneyField("DP", dp.value) { dp.value = it }
                Field("Catatan", note.value, { note.value = it })
            }
        },
        confirmButton = {
            PrimaryButton("Simpan", enabled = name.value.isNotBlank() && guests.intValue > 0) {
                // t is null in three cases: no table is chosen, tables has not loaded, or the
                // chosen id is not in the list.
                val t = tables?.find { it.id == tableId }
                // The saved time joins the start of the dialog's day with the chosen hour and
                // minute, so any seconds in the old time are dropped.
                val time = at(s, hour.intValue, minute.intValue)
                // The state holders are passed rather than their values. The dialog closes right
                // after the call is handed to App.io, without waiting on it.
                App.io(scope, "Tersimpan") { saveReservation(t, r, time, name, phone, guests, dp, note) }
                editing.value = null
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Deleting is offered only for a stored reservation; id 0 marks a new one, here
                // and in the title.
                if (r.id != 0L) TextButton({
                    App.io(scope, "Dihapus") { deleteReservation(r) }
                    editing.value = null
                }) { Text("Hapus", color = C.red) }
                TextButton({ editing.value = null }) { Text("Batal") }
            }
        },
    )
}
