package com.cyretix.pos.license

/** Paket lisensi. Basic = 1 perangkat tanpa fitur tambahan; Pro = 3 perangkat; Premium = 6 perangkat dengan semua fitur. */
enum class Pkg(
    val label: String,
    val price: String,
    val devices: Int,
    val features: Set<Feature>,
) {
    /**
     * The empty set makes Status.has false for every Feature.
     */
    BASIC("Basic", "Rp 1.599.000", 1, emptySet()),
    PRO("Pro", "Rp 3.000.000", 3, setOf(
        Feature.DELIVERY, Feature.RESERVATION, Feature.EXPENSE, Feature.ATTENDANCE, Feature.PROFIT_REPORT,
    )),
    PREMIUM("Premium", "Rp 5.000.000", 6, Feature.entries.toSet()),
}
