package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.cyretix.pos.App
import com.cyretix.pos.data.Discount

/** Simpan diskon baru/ubah. */
internal suspend fun discountSaveAction(
    d: Discount,
    scopedMenuIds: SnapshotStateList<Long>,
    name: MutableState<String>,
    kind: MutableIntState,
    value: MutableState<Long>,
    scope2: MutableIntState,
    days: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    active: MutableState<Boolean>,
) {
    // Name and dates are trimmed, but days is kept as typed. menuIds is copied with toList, so
    // later edits to the list don't change the saved value.
    App.repo.saveDiscount(
        d.copy(
            name = name.value.trim(),
            kind = kind.intValue,
            value = value.value,
            scope = scope2.intValue,
            // Lingkup 1 berarti diskon hanya untuk menu terpilih.
            perMenu = scope2.intValue == 1,
            daysMask = days.value,
            startDate = start.value.trim(),
            endDate = end.value.trim(),
            menuIds = scopedMenuIds.toList(),
            active = active.value,
        ),
    )
}
