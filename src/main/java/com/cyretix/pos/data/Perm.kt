/*
 * Permissions that can be granted, each with an Indonesian display label.
 */
package com.cyretix.pos.data

/**
 * Declaration order sets each constant's ordinal and the order of entries, so reordering changes
 * both.
 */
enum class Perm(val label: String) {
    ORDER("Ambil pesanan"),
    VOID_ITEM("Batalkan item yang sudah dikirim"),
    DISCOUNT("Beri diskon"),
    PAYMENT("Terima pembayaran"),
    VOID_ORDER("Void / refund struk"),
    REPRINT("Cetak ulang struk"),
    OPEN_DRAWER("Buka laci kas"),
    CASH_SHIFT("Buka/tutup shift & kas masuk/keluar"),
    EXPENSE("Catat pengeluaran"),
    REPORT("Lihat laporan"),
    INVENTORY("Kelola inventori"),
    CUSTOMER("Kelola pelanggan & member"),
    RESERVATION("Kelola reservasi"),
    KDS("Layar dapur"),
    SETTINGS("Pengaturan & master data"),
}
