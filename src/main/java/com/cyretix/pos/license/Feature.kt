/*
 * Lists the gated features with display labels; a license package grants a feature only when its
 * features set contains it.
 */
package com.cyretix.pos.license

/** Fitur yang dibatasi per paket lewat [Pkg.features]. */
enum class Feature(val label: String) {
    DELIVERY("Delivery"),
    RESERVATION("Reservasi"),
    EXPENSE("Pengeluaran"),
    ATTENDANCE("Absensi & gaji"),
    PROFIT_REPORT("Laporan laba & HPP"),
    /**
     * This entry and every one below it come only with Premium, since Pro lists just the five
     * entries above.
     */
    MEMBER("Member poin & deposit"),
    INVENTORY("Inventori & resep"),
    PROMO("Promo otomatis terjadwal"),
    CSV_EXPORT("Ekspor CSV"),
}
