/*
 * Builds an updated copy of the category from the form field states and hands it to the repository
 * to save.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Category

/** Simpan kategori baru/ubah dari nilai field. */
internal suspend fun categorySaveAction(
    c: Category,
    name: MutableState<String>,
    color: MutableState<String>,
    sort: MutableState<String>,
    printer: MutableState<Long?>,
    active: MutableState<Boolean>,
) {
    // Sort text that isn't a whole number, such as "1a", is saved as 0, and only the name is
    // trimmed.
    App.repo.saveCategory(
        c.copy(
            name = name.value.trim(),
            color = color.value,
            sort = sort.value.toIntOrNull() ?: 0,
            printerId = printer.value,
            active = active.value,
        ),
    )
}
