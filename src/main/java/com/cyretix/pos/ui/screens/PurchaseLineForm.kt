/*
 * Renders the inputs for one purchase line and appends the finished line to a shared list. All
 * state lives in MutableState fields passed in by the caller, so edits made here recompose any
 * reader of them. The ingredient button only sets pickIng to true, and lineIng is written here
 * only when it is cleared.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyretix.pos.data.Ingredient
import com.cyretix.pos.data.Repo
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.PrimaryButton

internal class PurchaseLineForm(
    private val lineIng: MutableState<Ingredient?>,
    private val pickIng: MutableState<Boolean>,
    private val lineQty: MutableState<String>,
    private val lineTotal: MutableState<Long>,
    private val lines: SnapshotStateList<Repo.PurchaseLine>
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope
    ) {
        GhostButton(
            text = lineIng.value?.name ?: "Pilih bahan",
            onClick = { pickIng.value = true }
        )
        Spacer(
            modifier = Modifier.height(6.dp)
        )
        Field(
            label = "Jumlah (" + (lineIng.value?.unit ?: "-") + ")",
            value = lineQty.value,
            onChange = { lineQty.value = it },
            numeric = true
        )
        Spacer(
            modifier = Modifier.height(6.dp)
        )
        MoneyField(
            label = "Total harga baris",
            value = lineTotal.value,
            onChange = { lineTotal.value = it }
        )
        Spacer(
            modifier = Modifier.height(6.dp)
        )
        PrimaryButton(
            label = "Tambah baris",
            enabled = lineIng.value != null && num(lineQty.value) > 0.0,
            onClick = {
                val quantity = num(lineQty.value)
                lines.add(
                    Repo.PurchaseLine(
                        ingredient = lineIng.value!!,
                        qty = quantity,
                        // Unit cost is derived from the line total.
                        unitCost = if (quantity > 0.0) lineTotal.value / quantity else 0.0
                    )
                )
                lineIng.value = null
                lineQty.value = ""
                lineTotal.value = 0L
            }
        )
    }
}
