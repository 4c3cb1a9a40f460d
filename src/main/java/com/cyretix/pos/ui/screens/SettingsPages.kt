/*
 * Builds three settings pages: device networking, printers with the cash drawer, and backup with
 * restore. Each page is a SettingsColumn of panels that read data through load or remembered
 * state, and it hands every change to App.io or to a coroutine from its own scope. NetworkPage
 * compares the chosen mode with App.netMode, showing ServerPanel only in server mode and
 * TerminalPanel while terminal is chosen. PrinterPage and BackupPage each keep one nullable state
 * whose value opens a dialog: edit for the printer form and ask for restore confirmation. Clearing
 * that state closes the dialog.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyretix.pos.App
import com.cyretix.pos.data.Printer
import com.cyretix.pos.data.PrinterConn
import com.cyretix.pos.data.PrinterKind
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.net.Net
import com.cyretix.pos.net.NetConfig
import com.cyretix.pos.net.NetMode
import com.cyretix.pos.net.Protocol
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Choice
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.KV
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.Pill
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.SectionLabel
import com.cyretix.pos.ui.load
import com.cyretix.pos.util.Backup
import java.io.File
import kotlinx.coroutines.launch

// ── Jaringan perangkat ──
@Composable
internal fun NetworkPage() {
    val scope = rememberCoroutineScope()
    // The stored network config is read once per entry into composition, and every mode switch
    // starts from a copy of it.
    val cfg = remember { NetConfig.load() }
    // want is only the choice on screen. App.netMode stays the running mode until a switch goes
    // through.
    var want by remember { mutableStateOf(App.netMode) }
    SettingsColumn {
        SectionLabel("Mode perangkat")
        Panel {
            Row { NetMode.entries.forEach { m -> Choice(m.label, want == m) { want = m } } }
            KV("Mode aktif", App.netMode.label)
            // Ganti mode menyimpan konfigurasi lalu memulai ulang aplikasi.
            if (want != App.netMode && want == NetMode.SERVER) {
                // Switching to server goes through App.io with the whole config. Standalone below
                // calls App.switchMode directly with only the mode changed. Terminal has no button
                // here because the connect button in TerminalPanel does that switch.
                PrimaryButton("Jadikan Server") { App.io(scope) { switchToServerMode(cfg) } }
            }
            if (want != App.netMode && want == NetMode.STANDALONE) {
                PrimaryButton("Pakai mode Mandiri") { App.switchMode(cfg.copy(mode = NetMode.STANDALONE)) }
            }
        }
        // The server panel follows the running mode, while the terminal panel follows the chosen
        // one. This lets a terminal connection be filled in before anything switches.
        if (App.netMode == NetMode.SERVER) ServerPanel()
        if (want == NetMode.TERMINAL) TerminalPanel(cfg)
    }
}

@Composable
private fun ServerPanel() {
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    // Runs once when the panel enters composition and receives the code holder, which starts as
    // empty text.
    LaunchedEffect(Unit) { fetchServerCode(code) }
    val addresses by load { Net.localAddresses() }
    SectionLabel("Server")
    Panel {
        Text("Kode pairing", color = C.muted)
        Text(code.value, fontSize = 32.sp, fontWeight = FontWeight.Bold, color = C.ink, fontFamily = App.platform.monoFont)
        // The shown code is replaced only after loadNewPairCode returns inside App.io.
        GhostButton("Buat kode baru", onClick = { App.io(scope, "Kode baru dibuat") { code.value = loadNewPairCode() } })
        Text("Alamat perangkat ini (port ${Protocol.PORT})", color = C.muted, modifier = Modifier.padding(top = 8.dp))
        // Nothing is listed while the addresses are still loading.
        addresses.orEmpty().forEach { Text(it, color = C.ink, fontFamily = App.platform.monoFont) }
    }
    SectionLabel("Perangkat tersambung (${App.serverClients.size})")
    Panel {
        if (App.serverClients.isEmpty()) Text("Belum ada perangkat", color = C.muted)
        App.serverClients.forEach { KV("${it.name} · ${it.address}", "aktif ${Fmt.time(it.lastSeen)}") }
    }
}

@Composable
private fun TerminalPanel(cfg: NetConfig) {
    val scope = rememberCoroutineScope()
    val found = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    val searching = remember { mutableStateOf(false) }
    // Host and pin start from the saved config, so a reconnect needs no retyping.
    val host = remember { mutableStateOf(cfg.host) }
    val pin = remember { mutableStateOf(cfg.pin) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    SectionLabel("Sambungkan ke server")
    Panel {
        // searching is set before the launch and the button is disabled while it holds, so a
        // second search cannot start from here. searchServers receives both holders.
        GhostButton(if (searching.value) "Mencari..." else "Cari server", enabled = !searching.value, onClick = {
            searching.value = true
            scope.launch { searchServers(found, searching) }
        })
        // Each result is a name and host pair, and picking one only fills the address field.
        found.value.forEach { (name, h) -> Choice("$name · $h", host.value == h) { host.value = h } }
        Field("Alamat IP server", host.value, { host.value = it })
        Field("Kode pairing", pin.value, { pin.value = it }, numeric = true)
        error.value?.let { Text(it, color = C.red) }
        PrimaryButton(if (busy.value) "Menyambung..." else "Sambungkan", enabled = !busy.value) {
            // The old error is cleared and busy is set before launching, and the button stays
            // disabled while busy, so a second connect cannot start.
            busy.value = true; error.value = null
            scope.launch {
                // connectAndReport receives the busy and error holders, plus a callback that
                // builds a terminal config from the host, pin and server name it is given and then
                // switches mode.
                connectAndReport(host, pin, busy, { h, p, name ->
                    App.switchMode(cfg.copy(mode = NetMode.TERMINAL, host = h, pin = p, serverName = name))
                }, error)
            }
        }
    }
}

// ── Printer & laci kas ──
private val connLabel = mapOf(PrinterConn.LAN to "LAN / WiFi", PrinterConn.WINDOWS to "Printer Windows (USB)", PrinterConn.BT to "Bluetooth")

@Composable
internal fun PrinterPage() {
    val scope = rememberCoroutineScope()
    val printers by load { App.repo.printersHere() }
    val co by load { loadCompany() }
    var edit by remember { mutableStateOf<Printer?>(null) }
    SettingsColumn {
        // id 0 is what PrinterDialog treats as a new printer.
        PrimaryButton("Tambah printer") { edit = Printer(0, "", PrinterKind.RECEIPT, PrinterConn.LAN, "", 9100, 32, 1, false, true) }
        printers.orEmpty().forEach { p ->
            Panel {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(p.name, fontWeight = FontWeight.SemiBold, color = C.ink)
                    Pill(p.kind, C.indigo)
                    // The badge and the set-as-receipt button both compare against
                    // co?.receiptPrinterId. Once co has loaded, exactly one of them shows per
                    // printer; while co is null, no badge shows and every printer gets the button.
                    if (co?.receiptPrinterId == p.id) Pill("Struk utama", C.green)
                    if (p.device.isNotBlank()) Pill("Perangkat ini", C.teal)
                    if (!p.active) Pill("Nonaktif", C.red)
                }
                // connLabel gives the text for each connection kind, and a kind missing from it
                // falls back to its own name. The port is appended only for LAN printers.
                Text("${connLabel[p.conn] ?: p.conn} · ${p.address}${if (p.conn == PrinterConn.LAN) ":${p.port}" else ""} · ${p.width} kolom",
                    style = MaterialTheme.typography.bodySmall, color = C.muted)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    GhostButton("Tes", onClick = { scope.launch { sendPrinterTest(scope, p) } })
                    if (co?.receiptPrinterId != p.id) GhostButton("Jadikan printer struk", onClick = { App.io(scope, "Tersimpan") { setReceiptPrinter(p) } })
                    GhostButton("Ubah", onClick = { edit = p })
                    GhostButton("Hapus", color = C.red, onClick = { App.io(scope, "Dihapus") { deletePrinter(p) } })
                }
            }
        }
    }
    edit?.let { PrinterDialog(it) { edit = null } }
}

@Composable
private fun PrinterDialog(p: Printer, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    // remember has no key here, so these values are taken only when the dialog enters composition.
    // PrinterPage removes the dialog whenever edit becomes null.
    val name = remember { mutableStateOf(p.name) }
    val kind = remember { mutableStateOf(p.kind) }
    val conn = remember { mutableStateOf(p.conn) }
    val address = remember { mutableStateOf(p.address) }
    // The port stays text while it is edited; converting it is left to savePrinter.
    val port = remember { mutableStateOf(p.port.toString()) }
    val width = remember { mutableIntStateOf(p.width) }
    val copies = remember { mutableIntStateOf(p.copies) }
    val drawer = remember { mutableStateOf(p.openDrawer) }
    val active = remember { mutableStateOf(p.active) }
    // The device-only switch starts on when the printer already has a device name.
    val onlyHere = remember { mutableStateOf(p.device.isNotBlank()) }
    val pickable by load { App.platform.pickablePrinters() }
    // Simpan hands every holder to savePrinter through App.io and closes at once.
    AlertDialog(
        onDismissRequest = close,
        confirmButton = { TextButton({ App.io(scope, "Tersimpan") { savePrinter(p, name, kind, conn, address, port, width, copies, drawer, active, onlyHere) }; close() }) { Text("Simpan") } },
        dismissButton = { TextButton(close) { Text("Batal") } },
        title = { Text(if (p.id == 0L) "Printer baru" else "Ubah printer") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Field("Nama printer", name.value, { name.value = it })
                Row { KindChoices(kind) }
                Row { ConnChoices(connLabel, conn) }
                // LAN printers get a typed IP and port. Other kinds pick from the platform's list
                // of key and label pairs, storing the key as the address, or take a typed system
                // name.
                if (conn.value == PrinterConn.LAN) {
                    Field("Alamat IP", address.value, { address.value = it })
                    Field("Port", port.value, { port.value = it }, numeric = true)
                } else {
                    pickable.orEmpty().forEach { (k, l) -> Choice(l, address.value == k) { address.value = k } }
                    Field("Nama printer di sistem", address.value, { address.value = it })
                }
                Row { WidthChoices(width) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Salinan", color = C.ink, modifier = Modifier.weight(1f))
                    // The buttons keep copies between 1 and 5. A stored value outside that range
                    // stays as it is until a button moves it inward, for example 7 only goes down.
                    GhostButton("-", onClick = { if (copies.intValue > 1) copies.intValue-- })
                    Text("${copies.intValue}", modifier = Modifier.padding(horizontal = 12.dp))
                    GhostButton("+", onClick = { if (copies.intValue < 5) copies.intValue++ })
                }
                SwitchRow("Buka laci kas", drawer.value) { drawer.value = it }
                SwitchRow("Aktif", active.value) { active.value = it }
                SwitchRow("Hanya untuk perangkat ini", onlyHere.value) { onlyHere.value = it }
            }
        },
        containerColor = C.surface,
    )
}

// ── Backup & restore ──
@Composable
internal fun BackupPage() {
    val scope = rememberCoroutineScope()
    // The automatic backup list is read once on entry. After that it is only replaced by the
    // backup-now action, which receives this holder.
    val files = remember { mutableStateOf(Backup.autoBackups()) }
    var ask by remember { mutableStateOf<File?>(null) }
    // A null result from either file picker does nothing. A given file starts the export or
    // restore in a new coroutine, without a confirmation dialog.
    val save = App.platform.rememberSaveFile("application/octet-stream") { out ->
        out?.let { scope.launch { exportBackup(it, scope) } }
    }
    val open = App.platform.rememberOpenFile { src ->
        src?.let { scope.launch { restoreBackup(it, scope) } }
    }
    SettingsColumn {
        Panel {
            Text("Simpan seluruh data ke file, atau pulihkan dari file backup. Pemulihan mengganti data sekarang lalu memulai ulang aplikasi.",
                color = C.muted)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(top = 8.dp)) {
                PrimaryButton("Ekspor ke file") { save(Backup.suggestedName()) }
                GhostButton("Pulihkan dari file", onClick = open)
            }
        }
        SectionLabel("Backup otomatis")
        Panel {
            GhostButton("Backup sekarang", onClick = { scope.launch { snapshotAndRefreshBackups(files, scope) } })
            if (files.value.isEmpty()) Text("Belum ada backup", color = C.muted)
            files.value.forEach { f ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(f.name, color = C.ink)
                        // Size is whole kilobytes by integer division, so 1536 bytes shows as 1 KB
                        // and anything under 1024 bytes shows as 0 KB.
                        Text("${Fmt.dateTime(f.lastModified())} · ${f.length() / 1024} KB", style = MaterialTheme.typography.bodySmall, color = C.muted)
                    }
                    GhostButton("Pulihkan", onClick = { ask = f })
                }
            }
        }
    }
    // Restoring an automatic backup asks first. ask is cleared before the restore coroutine
    // starts, so the dialog closes either way.
    ask?.let { f ->
        AlertDialog(
            onDismissRequest = { ask = null },
            confirmButton = { TextButton({ ask = null; scope.launch { restoreBackupFile(f, scope) } }) { Text("Pulihkan") } },
            dismissButton = { TextButton({ ask = null }) { Text("Batal") } },
            title = { Text("Pulihkan ${f.name}?") },
            text = { Text("Data sekarang diganti dengan isi backup ini, lalu aplikasi dimulai ulang.") },
            containerColor = C.surface,
        )
    }
}
