/*
 * Copies the discount with each form state's current value and saves it through the repository.
 */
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
    discountScope: MutableIntState,
    days: MutableState<String>,
    start: MutableState<String>,
    end: MutableState<String>,
    active: MutableState<Boolean>,
) {
    // Name and start/end times are trimmed but days are not; itemIds takes a copy of the selected
    // menu ids via toList, so later edits to the state list don't change the saved value, and it
    // is copied whatever the scope.
    App.repo.saveDiscount(
        d.copy(
            name = name.value.trim(),
            kind = kind.intValue,
            value = value.value,
            // Lingkup 1 berarti diskon hanya untuk menu terpilih.
            scope = discountScope.intValue,
            days = days.value,
            startTime = start.value.trim(),
            endTime = end.value.trim(),
            itemIds = scopedMenuIds.toList(),
            active = active.value,
        ),
    )
}
