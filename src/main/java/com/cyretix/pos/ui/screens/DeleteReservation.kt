/*
 * Deletes the given reservation from the repository by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Reservation

internal suspend fun deleteReservation(r: Reservation) {
    App.repo.deleteReservation(r.id)
}
