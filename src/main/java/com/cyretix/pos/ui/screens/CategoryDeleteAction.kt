/*
 * Deletes the given category from the app repository by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Category

/** Hapus kategori. */
internal suspend fun categoryDeleteAction(c: Category) {
    App.repo.deleteCategory(c.id)
}
