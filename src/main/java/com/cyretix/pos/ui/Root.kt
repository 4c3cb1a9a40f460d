package com.cyretix.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyretix.pos.App
import com.cyretix.pos.license.License
import com.cyretix.pos.license.Pkg
import com.cyretix.pos.ui.screens.RyPosLogo

/**
 * Cek status terminal via server REMOTE: Aktif = 99 hari; Trial = sisa hari
 * dari server (minimal 1). Paket yang tidak dikenal jatuh ke BASIC.
 */
private fun terminalStatus(): License.Status {
    // Throws if App.remote is null, and any failure from connect() reaches the caller unhandled.
    val v = App.remote!!.connect()
    // Label match is exact, so a label differing in case or spacing also becomes BASIC.
    val pkg = Pkg.entries.firstOrNull { it.label == v.pkg } ?: Pkg.BASIC
    // Example: trialDaysLeft of 0 or -3 is shown as 1; when activated, trialDaysLeft is ignored.
    return License.Status(App.deviceCode, v.activated,
        if (v.activated) 99 else v.trialDaysLeft.coerceAtLeast(1), false, pkg)
}

@Composable
fun Root() = BataTheme { BataNavHost() }

@Composable
private fun TerminalOffline(msg: String, onRetry: () -> Unit, onStandalone: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        RyPosLogo(size = 64.dp)
        // Padding on an empty Spacer applies to both sides, giving a 16dp gap.
        Spacer(Modifier.padding(8.dp))
        Text("Belum tersambung ke Server", style = MaterialTheme.typography.headlineSmall)
        Text(msg, color = C.muted, modifier = Modifier.padding(vertical = 8.dp))
        PrimaryButton("Coba lagi", color = C.indigo, onClick = onRetry)
        Spacer(Modifier.padding(4.dp))
        GhostButton("Pakai mode Mandiri", onClick = onStandalone)
    }
}
