package com.cyretix.pos.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.cyretix.pos.App
import com.cyretix.pos.data.Perm
import com.cyretix.pos.ui.C
import com.cyretix.pos.ui.GhostButton
import com.cyretix.pos.ui.isWide
import com.cyretix.pos.ui.load
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Seksi yang boleh dibuka user ini (hak akses + fitur lisensi). */
private fun allowedSections(): List<Section> = Section.entries.filter { s ->
    (s.perm == null || App.can(s.perm)) && (s.feature == null || App.has(s.feature))
}

/**
 * Kerangka beranda: bar atas (tab meja & pesanan, seksi aktif, laci, menu), isi seksi di bawahnya.
 * [section] null → seksi awal: Beranda, lalu tab meja pertama, lalu seksi pertama yang boleh.
 */
@Composable
fun HomeShell(section: Section?, go: (Section) -> Unit, openOrder: (Long) -> Unit) {
    val scope = rememberCoroutineScope()
    val allowed = allowedSections()
    val floor = allowed.filter { it.floor }
    val cur = section?.takeIf { it in allowed }
        ?: allowed.firstOrNull { it == Section.HOME } ?: floor.firstOrNull()
        ?: allowed.firstOrNull { it != Section.MENU } ?: Section.MENU
    val wide = isWide()

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().background(C.dark).padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            floor.forEach { s -> ShellTab(s, s == cur) { go(s) } }
            if (!cur.floor && cur != Section.MENU) ShellTab(cur, true) { }
            Spacer(Modifier.weight(1f))
            if (App.can(Perm.OPEN_DRAWER)) {
                if (wide) GhostButton("Laci", color = C.surface, icon = Icons.Filled.PointOfSale) {
                    scope.launch(Dispatchers.IO) { openDrawerFromLabelButton(scope) }
                } else IconButton({ scope.launch(Dispatchers.IO) { openDrawerFromIconButton(scope) } }) {
                    Icon(Icons.Filled.PointOfSale, "Laci", tint = C.surface)
                }
            }
            if (wide) Text(App.staff, color = C.muted2, modifier = Modifier.padding(horizontal = 8.dp))
            ShellTab(Section.MENU, cur == Section.MENU) { go(Section.MENU) }
        }
        Box(Modifier.weight(1f).fillMaxWidth().background(C.bg)) {
            when (cur) {
                Section.TABLES, Section.TAKEAWAY, Section.TAB, Section.DELIVERY, Section.UNPAID -> FloorSection(cur, openOrder)
                Section.MENU -> ModuleGrid(allowed.filter { it != Section.MENU }, go)
                Section.HOME -> HomeSection(openOrder, go)
                Section.KITCHEN -> KitchenSection()
                Section.RECEIPTS -> ReceiptsSection()
                Section.CASH -> CashSection { go(Section.MENU) }
                Section.EXPENSES -> ExpensesSection()
                Section.CUSTOMERS -> CustomersSection()
                Section.RESERVATIONS -> ReservationsSection(openOrder)
                Section.INVENTORY -> InventorySection()
                Section.REPORTS -> ReportsSection()
                Section.ATTENDANCE -> AttendanceSection()
                Section.SETTINGS -> SettingsSection()
            }
        }
    }
}

@Composable
private fun ShellTab(s: Section, sel: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.background(if (sel) s.color else Color.Transparent, RoundedCornerShape(4.dp))
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val fg = if (sel) C.on(s.color) else C.surface
        Icon(s.icon, null, Modifier.size(18.dp), tint = fg)
        Spacer(Modifier.size(6.dp))
        Text(s.label, color = fg, fontWeight = FontWeight.SemiBold)
    }
}

/** Grid modul (seksi MENU): satu tile per seksi, badge stok menipis & antrean dapur, lalu Keluar. */
@Composable
private fun ModuleGrid(items: List<Section>, go: (Section) -> Unit) {
    val low = load { App.repo.lowStock().size }
    val kitchen = load { App.repo.kitchenQueue().size }
    val content = MenuGridItemContent(items, go, low, kitchen)
    val logout = MenuLogoutTile { App.logout() }
    LazyVerticalGrid(GridCells.Adaptive(150.dp), Modifier.fillMaxSize().padding(12.dp)) {
        items(items.size, key = MenuGridKeyLambda({ s: Section -> s.name }, items),
            contentType = MenuGridContentTypeLambda({ _: Section -> "module" }, items)) {
            with(content) { Content(it) }
        }
        item(key = "logout") { with(logout) { Item() } }
    }
}

/** Tile modul: ikon berwarna, label, badge angka (0 = tanpa badge). */
@Composable
fun ModuleTile(label: String, icon: ImageVector, color: Color, badge: Int, onClick: () -> Unit) {
    Box(Modifier.padding(6.dp)) {
        Column(
            Modifier.fillMaxWidth().height(120.dp).background(C.surface, RoundedCornerShape(4.dp))
                .border(1.dp, C.line, RoundedCornerShape(4.dp)).clickable(onClick = onClick).padding(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center,
        ) {
            Box(Modifier.size(48.dp).background(color, RoundedCornerShape(4.dp)), contentAlignment = Alignment.Center) {
                Icon(icon, null, tint = C.on(color))
            }
            Spacer(Modifier.height(8.dp))
            Text(label, color = C.ink, textAlign = TextAlign.Center, style = MaterialTheme.typography.labelLarge)
        }
        if (badge > 0) Text(
            "$badge", color = C.surface, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).background(C.red, RoundedCornerShape(10.dp))
                .padding(horizontal = 7.dp, vertical = 2.dp),
        )
    }
}
