/*
 * Defines the app's fixed set of navigation sections as enum constants. Each constant bundles a
 * display label, icon and accent color with an optional access permission and an optional license
 * feature. Entry order follows declaration, so the five floor sections come first when the
 * constants are iterated.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalBar
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.SoupKitchen
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.cyretix.pos.data.Perm
import com.cyretix.pos.license.Feature
import com.cyretix.pos.ui.C

/** Satu seksi navigasi. floor → kelompok meja & pesanan. feature → fitur lisensi terkait. */
enum class Section(
    val label: String, val icon: ImageVector,
    val perm: Perm?, val color: Color, val floor: Boolean = false,
    val feature: Feature? = null,
) {
    /**
     * Only these five constants (TABLES through UNPAID) set floor = true, and all five require
     * Perm.ORDER.
     */
    TABLES("Meja", Icons.Filled.EventSeat, Perm.ORDER, C.teal, floor = true),
    TAKEAWAY("Take away", Icons.Filled.ShoppingBag, Perm.ORDER, C.lightGreen, floor = true),
    TAB("Tab / Bar", Icons.Filled.LocalBar, Perm.ORDER, C.lime, floor = true),
    /**
     * DELIVERY is the only floor section that is also tied to a license feature.
     */
    DELIVERY("Delivery", Icons.Filled.DeliveryDining, Perm.ORDER, C.sky, floor = true, feature = Feature.DELIVERY),
    UNPAID("Belum bayar", Icons.Filled.PendingActions, Perm.ORDER, C.yellow, floor = true),
    /**
     * MENU is the only constant whose perm is null; every other entry names a Perm.
     */
    MENU("Menu", Icons.Filled.MoreVert, null, C.indigo),
    /**
     * HOME, REPORTS and ATTENDANCE all share Perm.REPORT, so they are told apart by label, icon,
     * color and feature, not by permission.
     */
    HOME("Beranda", Icons.Filled.Home, Perm.REPORT, C.indigo),
    KITCHEN("Dapur", Icons.Filled.SoupKitchen, Perm.KDS, C.deepOrange),
    RECEIPTS("Riwayat struk", Icons.AutoMirrored.Filled.ReceiptLong, Perm.PAYMENT, C.teal),
    CASH("Kas & Shift", Icons.Filled.PointOfSale, Perm.CASH_SHIFT, C.payGreen),
    /**
     * Six constants name a feature: DELIVERY, EXPENSES, CUSTOMERS, RESERVATIONS, INVENTORY and
     * ATTENDANCE. The rest keep the default null.
     */
    EXPENSES("Pengeluaran", Icons.Filled.Payments, Perm.EXPENSE, C.pink, feature = Feature.EXPENSE),
    CUSTOMERS("Pelanggan & Member", Icons.Filled.People, Perm.CUSTOMER, C.purple, feature = Feature.MEMBER),
    RESERVATIONS("Reservasi", Icons.Filled.RestaurantMenu, Perm.RESERVATION, C.sky, feature = Feature.RESERVATION),
    INVENTORY("Inventori", Icons.Filled.Inventory2, Perm.INVENTORY, C.orange, feature = Feature.INVENTORY),
    REPORTS("Laporan", Icons.Filled.BarChart, Perm.REPORT, C.catBlue),
    ATTENDANCE("Absensi", Icons.Filled.Schedule, Perm.REPORT, C.lightGreen, feature = Feature.ATTENDANCE),
    /**
     * SETTINGS is the only entry that builds its color from a literal ARGB value rather than
     * taking it from C.
     */
    SETTINGS("Pengaturan", Icons.Filled.Settings, Perm.SETTINGS, Color(0xFF546E7A)),
}
