/*
 * Shows the license screen for a License.Status: a headline and explanation picked from
 * activation, clock tampering and remaining trial days, then the device code with copy and buy
 * actions. When the status is not activated, a text field collects a code and passes it to
 * onActivate; a false result stores a local error message, which the next edit clears. The bottom
 * button depends on locked: when unlocked it closes or continues, and when locked it offers backup
 * only if onBackup was supplied.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyretix.pos.App
import com.cyretix.pos.license.License
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.PrimaryButton

@Composable
fun LicenseScreen(
    status: License.Status,
    locked: Boolean,                 // true = tombol lanjut disembunyikan
    onActivate: (String) -> Boolean, // false = kode tidak cocok
    onContinue: () -> Unit,          // tutup layar tanpa aktivasi (saat belum terkunci)
    onBackup: (() -> Unit)? = null,  // simpan cadangan data (saat terkunci)
) {
    // code holds the field text. A non-null error turns the field red and shows the message under
    // it. Both live only while this composable stays in composition.
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    val clipboard = LocalClipboardManager.current
    val uri = LocalUriHandler.current

    Box(
        Modifier.fillMaxSize().background(C.bg),
        contentAlignment = Alignment.Center,
    ) {
        // Modifiers apply outside-in, so the first padding is a 20dp margin outside the card and
        // the second is 24dp of space inside the background and border.
        Column(
            Modifier.widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp)
                .background(C.surface)
                .border(1.dp, C.line)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RyPosLogo(size = 56.dp)
            Spacer(Modifier.height(12.dp))

            // Branch order sets precedence: activated beats clockTampered, which beats the day
            // count. For example, daysLeft 3 with neither flag set gives the remaining-trial
            // title, while daysLeft 0 or below falls through to the expired title.
            val title = when {
                status.activated -> "RyPOS ${status.pkg.label} aktif"
                status.clockTampered -> "Jam perangkat tidak sesuai"
                status.daysLeft > 0 -> "Masa trial: sisa ${status.daysLeft} hari"
                else -> "Masa trial 7 hari sudah habis"
            }
            // The color comes from status.usable, not from the chosen title branch.
            Text(
                title,
                color = if (status.usable) C.ink else C.red,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // Only three texts exist here: running and expired trials share the same prompt to
            // enter a code.
            Text(
                when {
                    status.activated ->
                        "Lisensi ${status.pkg.label} untuk perangkat ini, hingga ${status.pkg.devices} perangkat terhubung. Terima kasih sudah membeli RyPOS."
                    status.clockTampered ->
                        "Tanggal/jam perangkat mundur dari pemakaian terakhir. Perbaiki jam perangkat, atau aktifkan lisensi."
                    else ->
                        "Masukkan kode lisensi untuk memakai RyPOS tanpa batas waktu. Semua data restoran tetap aman."
                },
                color = C.muted,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(18.dp))

            // Kode perangkat — untuk dikirim saat membeli
            Text("KODE PERANGKAT", style = MaterialTheme.typography.labelSmall, color = C.muted)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Lets the user select the device code by hand as well as through the copy button.
                SelectionContainer {
                    Text(
                        status.deviceCode,
                        color = C.indigo,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = App.platform.monoFont,
                    )
                }
            }
            Text("Kirim kode ini saat membeli lisensi.", color = C.muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Keyed on clipboard and status, so the lambda stays the same object across
                // recompositions and is rebuilt only when the device code source changes.
                val copyCode = remember(clipboard, status) {
                    { clipboard.setText(AnnotatedString(status.deviceCode)) }
                }
                GhostButton("Salin kode", onClick = copyCode, leading = Icons.Filled.ContentCopy)
                val openBuy = remember(uri, status) {
                    {
                        // Any exception thrown by openUri is discarded, so a failed open leaves
                        // the screen unchanged.
                        runCatching {
                            uri.openUri("https://vendor.example/pos/?perangkat=${status.deviceCode}#beli")
                        }
                        // The explicit Unit makes the lambda a () -> Unit that fits onClick,
                        // instead of returning the Result.
                        Unit
                    }
                }
                PrimaryButton(
                    if (status.activated) "Upgrade paket" else "Beli · mulai Rp 1.599.000",
                    onClick = openBuy, color = C.payGreen,
                    leading = Icons.Filled.ShoppingCart,
                )
            }

            // An activated status shows no input. In its place, the buy button above reads as an
            // upgrade.
            if (!status.activated) {
                Spacer(Modifier.height(20.dp))
                OutlinedTextField(
                    value = code, onValueChange = { code = it; error = null },
                    label = { Text("Kode lisensi") },
                    minLines = 3, isError = error != null,
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = { error?.let { Text(it, color = C.red) } },
                )
                Spacer(Modifier.height(8.dp))
                // This is not keyed on code. The lambda reads the delegated state at click time,
                // so it always sees the current text.
                val activate = remember(onActivate, status) {
                    {
                        // Only a false return sets the error. On success, this screen leaves what
                        // happens next to the caller.
                        if (!onActivate(code)) error = "Kode tidak cocok untuk perangkat ${status.deviceCode}. Periksa lagi salinannya."
                    }
                }
                // enabled requires non-blank text, so an empty or whitespace-only code never
                // reaches onActivate.
                PrimaryButton(
                    "Aktifkan", onClick = activate,
                    modifier = Modifier.fillMaxWidth(), color = C.indigo,
                    leading = Icons.Filled.VerifiedUser, enabled = code.isNotBlank(),
                )
            }

            Spacer(Modifier.height(12.dp))
            // When locked, the continue button is hidden. If onBackup is also null, no bottom
            // button is shown.
            if (!locked) {
                GhostButton(if (status.activated) "Tutup" else "Lanjut pakai trial", onClick = onContinue, modifier = Modifier.fillMaxWidth())
            } else if (onBackup != null) {
                GhostButton("Simpan backup data", onClick = onBackup, modifier = Modifier.fillMaxWidth())
            }

            Spacer(Modifier.height(10.dp))
            // Fixed help text that does not depend on the status.
            Text(
                "Bantuan: WhatsApp 0800-0000-0000 · info@vendor.example",
                color = C.muted,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}
