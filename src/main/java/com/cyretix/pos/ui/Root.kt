/*
 * Composes the app's top-level screen. It loads the license status on an IO thread and stores it
 * in App.license: in terminal mode the status comes from the remote server, otherwise from local
 * licensing. Until a status exists, a failed check shows a retry screen. An unusable or explicitly
 * opened license shows the license screen. Otherwise a remembered route drives the login, home,
 * order and payment screens. The check counter is what re-runs the license check, and any change
 * of App.user resets the route.
 */
package com.cyretix.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.cyretix.pos.App
import com.cyretix.pos.license.License
import com.cyretix.pos.license.Licensing
import com.cyretix.pos.license.Pkg
import com.cyretix.pos.net.NetConfig
import com.cyretix.pos.net.NetMode
import com.cyretix.pos.platform.BackHandler
import com.cyretix.pos.ui.screens.HomeShell
import com.cyretix.pos.ui.screens.LicenseScreen
import com.cyretix.pos.ui.screens.LoginScreen
import com.cyretix.pos.ui.screens.OrderScreen
import com.cyretix.pos.ui.screens.PaymentScreen
import com.cyretix.pos.ui.screens.RyPosLogo
import com.cyretix.pos.ui.screens.Section
import com.cyretix.pos.util.Backup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cek status terminal via server REMOTE: Aktif = 99 hari; Trial = sisa hari
 * dari server (minimal 1). Paket yang tidak dikenal jatuh ke BASIC.
 */
private fun terminalStatus(): License.Status {
    // The !! throws when no remote client is set, and the caller's runCatching turns that into the
    // offline message.
    val v = App.remote!!.connect()
    // Matching is by exact label. In the next statement a trial reporting 0 or -2 days left is
    // returned as 1.
    val pkg = Pkg.entries.firstOrNull { it.label == v.pkg } ?: Pkg.BASIC
    return License.Status(App.deviceCode, v.activated,
        if (v.activated) 99 else v.trialDaysLeft.coerceAtLeast(1), false, pkg)
}

@Composable
fun Root() = BataTheme { BataNavHost() }

/**
 * Cek lisensi (Terminal: dari server), lalu login PIN → beranda → pesanan → pembayaran.
 * Logout (App.user = null) selalu kembali ke login.
 */
@Composable
fun BataNavHost() {
    // Scope used by the backup export started from the save-file callback.
    val scope = rememberCoroutineScope()
    // This is read on each recomposition rather than remembered, so the disconnect banner follows
    // the current App.netMode.
    val terminal = App.netMode == NetMode.TERMINAL
    // Incrementing this key restarts the license check below; both Retry and a successful
    // activation do so.
    var check by remember { mutableIntStateOf(0) }
    var offline by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(check) {
        // Clears the previous error so the retry screen goes away while the new check runs.
        offline = null
        // Network or licensing work runs off the main thread. On failure the message, or the
        // exception's class name when there is none, keeps offline non-null so the retry screen
        // can show.
        runCatching { withContext(Dispatchers.IO) { if (terminal) terminalStatus() else Licensing.check() } }
            .onSuccess { App.license = it }
            .onFailure { offline = it.message ?: it.javaClass.simpleName }
    }
    var route by remember { mutableStateOf<Route>(Route.Login) }
    // Selected home section, cleared on every login or logout.
    var section by remember { mutableStateOf<Section?>(null) }
    val user = App.user
    // Keyed on the user: logging in jumps to Home, logging out (null) returns to Login, and either
    // one resets the section.
    LaunchedEffect(user) { route = if (user == null) Route.Login else Route.Home; section = null }
    // A null output means no file was chosen, and then nothing is exported.
    val saveBackup = App.platform.rememberSaveFile("application/octet-stream") { out ->
        out?.let { App.io(scope, "Backup tersimpan") { Backup.exportTo(it) } }
    }

    Box(Modifier.fillMaxSize().background(C.bg)) {
        Column(Modifier.fillMaxSize()) {
            // The banner shows only in terminal mode while the connection is down, with the last
            // error appended when known.
            if (terminal && !App.netOnline) {
                Text("Terputus dari server" + (App.netError?.let { ": $it" } ?: ""), color = C.surface,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.fillMaxWidth().background(C.red).padding(horizontal = 12.dp, vertical = 4.dp))
            }
            Box(Modifier.weight(1f)) {
                val st = App.license
                when {
                    // With no status yet, an error shows the retry screen; while the check is
                    // still running, nothing is drawn here.
                    st == null -> offline?.let { msg ->
                        TerminalOffline(msg, onRetry = { check++ }, onStandalone = {
                            App.switchMode(NetConfig.load().copy(mode = NetMode.STANDALONE))
                        })
                    }
                    // An unusable license locks this screen. A usable one appears only while
                    // App.licenseOpen is set, which Continue clears. A successful activation bumps
                    // check to reload the status.
                    !st.usable || App.licenseOpen -> LicenseScreen(
                        st, locked = !st.usable,
                        onActivate = { code -> Licensing.activate(code).also { if (it) check++ } },
                        onContinue = { App.licenseOpen = false },
                        onBackup = { saveBackup(Backup.suggestedName()) },
                    )
                    else -> {
                        val r = route
                        // System back from an order or a payment returns Home, whereas the payment
                        // screen's own back leads to its order.
                        BackHandler(r is Route.Order || r is Route.Pay) { route = Route.Home }
                        when (r) {
                            Route.Login -> LoginScreen()
                            Route.Home -> HomeShell(section, { section = it }) { route = Route.Order(it) }
                            is Route.Order -> OrderScreen(r.id, back = { route = Route.Home },
                                openOrder = { route = Route.Order(it) }, pay = { route = Route.Pay(it) })
                            is Route.Pay -> PaymentScreen(r.id, back = { route = Route.Order(r.id) }, done = { route = Route.Home })
                        }
                    }
                }
            }
        }
        // Placed after the column inside the Box, so snackbars overlay the content at the bottom.
        SnackbarHost(App.snackbar, Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * Retry and standalone actions come from BataNavHost; the standalone path reloads NetConfig and
 * changes only its mode.
 */
@Composable
private fun TerminalOffline(msg: String, onRetry: () -> Unit, onStandalone: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
    ) {
        RyPosLogo(size = 64.dp)
        Spacer(Modifier.padding(8.dp))
        Text("Belum tersambung ke Server", style = MaterialTheme.typography.headlineSmall)
        Text(msg, color = C.muted, modifier = Modifier.padding(vertical = 8.dp))
        PrimaryButton("Coba lagi", color = C.indigo, onClick = onRetry)
        Spacer(Modifier.padding(4.dp))
        GhostButton("Pakai mode Mandiri", onClick = onStandalone)
    }
}
