/*
 * Compose panel that says the cash shift is not open and, for staff holding CASH_SHIFT, takes an
 * opening cash amount and opens the shift. openingCash is state owned by the caller: MoneyField
 * writes into it, and it is read only when the button is pressed. The back button only calls the
 * caller's back lambda.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Repo
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.PrimaryButton
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.ShiftOpenPanel(
    scope: CoroutineScope,
    repo: Repo,
    back: () -> Unit,
    openingCash: MutableState<Long>,
) {
    Text("Shift kas belum dibuka", style = MaterialTheme.typography.headlineSmall)
    Text("Buka shift dulu agar penjualan tunai tercatat ke laci.", color = C.muted)
    Spacer(Modifier.height(14.dp))
    // Without CASH_SHIFT, the amount field and open button are hidden and an amber notice takes
    // their place.
    if (App.can(Perm.CASH_SHIFT)) {
        MoneyField("Modal awal di laci", openingCash.value) { openingCash.value = it }
        Spacer(Modifier.height(12.dp))
        PrimaryButton("Buka shift", Modifier.fillMaxWidth()) {
            // Runs through App.io on the caller's scope, so the composable does not suspend.
            App.io(scope, "Shift dibuka") { repo.openShift(openingCash.value, App.staff) }
        }
    } else {
        Text("Minta kasir / owner membuka shift.", color = C.amber)
    }
    Spacer(Modifier.height(8.dp))
    GhostButton("Kembali", Modifier.fillMaxWidth()) { back() }
}
