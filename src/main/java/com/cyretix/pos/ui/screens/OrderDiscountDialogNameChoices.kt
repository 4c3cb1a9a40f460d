/*
 * Renders one choice per saved discount, highlighted when its name equals the shared name state;
 * selecting one copies its name, kind and value into the dialog states, the same states the kind
 * choices write.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.cyretix.pos.data.Discount
import com.cyretix.pos.ui.Choice

/**
 * Daftar pilihan diskon tersimpan; memilih salah satu mengisi nama, tipe,
 * dan nilai diskon di dialog.
 */
internal class OrderDiscountDialogNameChoices(
    private val listState: State<List<Discount>?>,
    private val nameState: MutableState<String>,
    private val kindState: MutableIntState,
    private val valueState: MutableState<Long>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // A null list renders no choices.
        for (d in (listState.value ?: emptyList())) {
            // Two saved discounts with the same name would both show as selected.
            Choice(
                d.name,
                nameState.value == d.name,
                {
                    nameState.value = d.name
                    kindState.intValue = d.kind
                    valueState.value = d.value
                }
            )
        }
    }
}
