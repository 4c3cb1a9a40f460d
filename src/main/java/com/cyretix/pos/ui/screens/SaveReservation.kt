/*
 * Saves an edited reservation by copying it with values from the form states. Name, phone and note
 * are trimmed, and a null table sets tableId to null and tableName to empty.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.DiningTable
import com.cyretix.pos.data.Reservation

internal suspend fun saveReservation(
    t: DiningTable?, r: Reservation, at: Long,
    name: MutableState<String>, phone: MutableState<String>, guests: MutableIntState,
    dp: MutableState<Long>, note: MutableState<String>
) {
    App.repo.saveReservation(
        r.copy(
            name = name.value.trim(), phone = phone.value.trim(), guests = guests.intValue,
            tableId = t?.id, tableName = t?.name ?: "", at = at, dp = dp.value,
            note = note.value.trim()
        )
    )
}
