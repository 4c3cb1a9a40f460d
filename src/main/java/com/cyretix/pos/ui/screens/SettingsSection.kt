/*
 * Settings screen: while no page is chosen it lists every Page entry as a tappable panel, and a
 * chosen page replaces the list under a header with a back button. Two entries never become a
 * page: the license sets App.licenseOpen, and the guide opens an outside address through the URI
 * handler. The file also holds SettingsColumn and SwitchRow, which the other settings pages share,
 * plus the profile, tax, operations and about pages. Those first three each wait for loadCompany
 * before drawing, then save through App.io or App.repo.setSetting.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.AppInfo
import com.cyretix.pos.domain.Fmt
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.Choice
import com.cyretix.pos.ui.Field
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.MoneyField
import com.cyretix.pos.ui.PageHeader
import com.cyretix.pos.ui.Panel
import com.cyretix.pos.ui.PrimaryButton
import com.cyretix.pos.ui.load

/** Pengaturan: daftar halaman [Page], lalu halaman yang dipilih. */
@Composable
fun SettingsSection() {
    // null means the list of pages is shown.
    var page by remember { mutableStateOf<Page?>(null) }
    val uri = LocalUriHandler.current
    Column(Modifier.fillMaxSize()) {
        // Copied to a local because a delegated var cannot be smart-cast in the when below.
        val p = page
        if (p == null) {
            PageHeader("Pengaturan", "Atur usaha, perangkat dan data")
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
                Page.entries.forEach { e ->
                    Panel(Modifier.clickable {
                        when (e) {
                            // Lisensi terbuka di atas semua layar (BataNavHost), tidak terkunci.
                            Page.LICENSE -> App.licenseOpen = true
                            // The guide opens in an outside handler and never becomes the current
                            // page.
                            Page.GUIDE -> uri.openUri("https://posguide.example")
                            else -> page = e
                        }
                    }) {
                        Text(e.label, fontWeight = FontWeight.SemiBold, color = C.ink)
                        // The hint line is drawn only when an entry has one.
                        if (e.hint.isNotBlank()) Text(e.hint, style = MaterialTheme.typography.bodySmall, color = C.muted)
                    }
                }
            }
        } else {
            // The back button clears page, which brings the list back.
            PageHeader(p.label, p.hint) { GhostButton("Kembali", onClick = { page = null }) }
            // weight(1f) gives the page the height left below the header.
            Box(Modifier.weight(1f)) {
                when (p) {
                    Page.PROFILE -> ProfilePage()
                    Page.TAX -> TaxPage()
                    Page.OPS -> OpsPage()
                    Page.NETWORK -> NetworkPage()
                    Page.PRINTER -> PrinterPage()
                    Page.CATEGORY -> CategoryPage()
                    Page.MENU -> MenuPage()
                    Page.MODIFIER -> ModifierPage()
                    Page.TABLE -> TablePage()
                    Page.USER -> UserPage()
                    Page.PAYMENT -> PaymentPage()
                    Page.DISCOUNT -> DiscountPage()
                    Page.MEMBER -> MemberPage()
                    Page.NOTES -> NotesPage()
                    Page.EXPENSE_CAT -> ExpenseCategoryPage()
                    Page.BACKUP -> BackupPage()
                    // The click handler never stores these two, so this empty branch only keeps
                    // the when exhaustive.
                    Page.LICENSE, Page.GUIDE -> {}
                    Page.ABOUT -> AboutPage()
                }
            }
        }
    }
}

/** Kolom halaman pengaturan yang bisa digulir. */
@Composable
internal fun SettingsColumn(content: @Composable ColumnScope.() -> Unit) {
    // Scrolls vertically with 16dp side padding; content runs in ColumnScope, so pages can use
    // weight and similar modifiers.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), content = content)
}

@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // A tap anywhere on the row sends !checked, while the Switch sends its own new value; the
    // caller holds the state and passes it back as checked.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = C.ink, modifier = Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

@Composable
private fun ProfilePage() {
    // Nothing is drawn until loadCompany returns a value.
    val co by load { loadCompany() }
    val scope = rememberCoroutineScope()
    // The fields use remember without a key, so they take their starting text from the first
    // loaded company only.
    co?.let { c ->
        val name = remember { mutableStateOf(c.name) }
        val address = remember { mutableStateOf(c.address) }
        val phone = remember { mutableStateOf(c.phone) }
        val footer = remember { mutableStateOf(c.footer) }
        SettingsColumn {
            Panel {
                Field("Nama usaha", name.value, { name.value = it })
                Field("Alamat", address.value, { address.value = it })
                Field("Telepon", phone.value, { phone.value = it })
                Field("Footer struk", footer.value, { footer.value = it })
            }
            // The state holders themselves are passed, so saveProfile reads whatever the fields
            // hold at that time.
            PrimaryButton("Simpan") { App.io(scope, "Tersimpan") { saveProfile(name, address, phone, footer) } }
        }
    }
}

@Composable
private fun TaxPage() {
    val co by load { loadCompany() }
    val scope = rememberCoroutineScope()
    co?.let { c ->
        val taxName = remember { mutableStateOf(c.taxName) }
        // The rate is shown through Fmt.pct with the "%" removed, leaving a number the field can
        // edit.
        val taxRate = remember { mutableStateOf(Fmt.pct(c.taxRate).removeSuffix("%")) }
        val included = remember { mutableStateOf(c.taxIncluded) }
        val service = remember { mutableStateOf(Fmt.pct(c.serviceRate).removeSuffix("%")) }
        val dineOnly = remember { mutableStateOf(c.serviceDineInOnly) }
        // The rounding unit and mode are kept as strings; the unit field keeps only digits.
        val unit = remember { mutableStateOf(c.roundingUnit.toString()) }
        val mode = remember { mutableStateOf(c.roundingMode.toString()) }
        val fee = remember { mutableStateOf(c.deliveryFee) }
        SettingsColumn {
            Panel {
                Field("Nama pajak", taxName.value, { taxName.value = it })
                Field("Tarif pajak (%)", taxRate.value, { taxRate.value = it }, numeric = true)
                SwitchRow("Harga menu sudah termasuk pajak", included.value) { included.value = it }
                Field("Service charge (%)", service.value, { service.value = it }, numeric = true)
                SwitchRow("Service hanya untuk makan di tempat", dineOnly.value) { dineOnly.value = it }
                Field("Pembulatan ke kelipatan (Rp, 0 = tanpa)", unit.value, { unit.value = it.filter(Char::isDigit) }, numeric = true)
                Row {
                    // Mode codes "0", "1" and "2" stand for nearest, up and down; the chip whose
                    // code equals c.roundingMode as text starts selected.
                    listOf("0" to "Terdekat", "1" to "Ke atas", "2" to "Ke bawah").forEach { (k, l) ->
                        Choice(l, mode.value == k) { mode.value = k }
                    }
                }
                MoneyField("Ongkir delivery", fee.value) { fee.value = it }
            }
            PrimaryButton("Simpan") {
                // All eight states go to SaveTaxSettingsAction, which reads them when the save
                // runs.
                App.io(scope, "Tersimpan") { SaveTaxSettingsAction(taxName, taxRate, included, service, dineOnly, unit, mode, fee)() }
            }
        }
    }
}

@Composable
private fun OpsPage() {
    val co by load { loadCompany() }
    val scope = rememberCoroutineScope()
    co?.let { c ->
        SettingsColumn {
            Panel {
                // Each triple holds a setting key, its label and the company's current flag. A
                // toggle writes "1" or "0" under that key at once, with no Simpan button.
                listOf(
                    Triple("auto_print_receipt", "Cetak struk otomatis setelah bayar", c.autoPrintReceipt),
                    Triple("auto_kitchen", "Kirim pesanan otomatis ke dapur", c.autoKitchen),
                    Triple("require_shift", "Transaksi wajib shift kas terbuka", c.requireShift),
                    Triple("auto_backup", "Backup otomatis harian", c.autoBackup),
                ).forEach { (k, l, on) ->
                    SwitchRow(l, on) { v -> App.io(scope, "Tersimpan") { App.repo.setSetting(k, if (v) "1" else "0") } }
                }
            }
        }
    }
}

@Composable
private fun AboutPage() {
    SettingsColumn {
        Panel {
            // A dark band fills the panel width behind the wordmark.
            Box(Modifier.fillMaxWidth().background(C.ink).padding(24.dp), contentAlignment = Alignment.Center) {
                RyPosWordmark()
            }
            // Shows the version name followed by the version code in brackets.
            Text("Versi ${AppInfo.VERSION_NAME} (${AppInfo.VERSION_CODE})", color = C.ink,
                modifier = Modifier.padding(top = 12.dp))
        }
    }
}
