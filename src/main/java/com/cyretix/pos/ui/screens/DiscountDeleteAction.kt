/*
 * Deletes the given discount from the app repository by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Discount

/** Hapus diskon. */
internal suspend fun discountDeleteAction(d: Discount) {
    App.repo.deleteDiscount(d.id)
}
