/*
 * Shows the receipt detail for one id, with a button that sets the shared selection to null to
 * close the detail.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ReceiptActions(private val id: Long, private val selected: MutableState<Long?>)
{

    @Composable
    operator fun invoke(scope: ColumnScope) {
        ReceiptDetail(id)
        TextButton({ selected.value = null }) { Text("Tutup detail") }
    }

}
