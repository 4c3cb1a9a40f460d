/*
 * Defines the settings pages as an enum, each pairing a display label with a short hint; values()
 * and ordinal follow declaration order, so reordering constants changes any list built from them.
 */
package com.cyretix.pos.ui.screens

/**
 * Both properties are fixed per constant and set at declaration, so changing a label or hint means
 * editing the constant itself.
 */
enum class Page(val label: String, val hint: String) {
    PROFILE("Profil usaha & struk", "Nama, alamat, footer struk"),
    TAX("Pajak, service & pembulatan", "PB1, service charge, ongkir"),
    OPS("Operasional", "Cetak otomatis, shift wajib, backup"),
    NETWORK("Jaringan perangkat", "Sambungkan kasir, pelayan, dapur & owner"),
    PRINTER("Printer & laci kas", "LAN / Bluetooth, struk, dapur, bar"),
    CATEGORY("Kategori menu", "Warna & printer tujuan"),
    MENU("Menu", "Harga, HPP, modifier, barcode"),
    MODIFIER("Modifier / opsi", "Level pedas, gula, topping"),
    TABLE("Meja & area", "Denah per area"),
    USER("User & hak akses", "PIN, role, gaji per jam"),
    PAYMENT("Metode bayar", "Tunai, QRIS, EDC, ojol"),
    DISCOUNT("Diskon & promo", "Diskon tetap & happy hour"),
    MEMBER("Tipe member", "Diskon, poin, nilai poin"),
    NOTES("Catatan cepat", "Catatan dapur & alasan batal"),
    /**
     * Only EXPENSE_CAT and ABOUT have an empty hint.
     */
    EXPENSE_CAT("Kategori pengeluaran", ""),
    BACKUP("Backup & restore", "Simpan / pulihkan database"),
    LICENSE("Lisensi", "Status trial, kode perangkat, aktivasi"),
    GUIDE("Panduan pemakaian", "Buka panduan lengkap di posguide.example"),
    ABOUT("Tentang aplikasi", ""),
}
