/*
 * Callback that stores its reservation in the shared editing state when invoked.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.data.Reservation

internal class SelectReservation(
    private val r: Reservation,
    private val editing: MutableState<Reservation?>
) : () -> Unit {
    override fun invoke() {
        editing.value = r
    }
}
