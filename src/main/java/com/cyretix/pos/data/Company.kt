package com.cyretix.pos.data

/** Identitas & pengaturan perusahaan. */
data class Company(
    val name: String,
    val address: String,
    val phone: String,
    val footer: String,
    val taxName: String,
    val taxRate: Double,
    val taxIncluded: Boolean,     // true = harga sudah termasuk pajak
    val serviceRate: Double,
    val serviceDineInOnly: Boolean,
    val roundingUnit: Long,
    val roundingMode: Int,
    val deliveryFee: Long,        // biaya tambahan order Antar
    val receiptPrinterId: Long?,  // printer struk utama
    val autoPrintReceipt: Boolean,
    val autoKitchen: Boolean,
    val requireShift: Boolean,    // transaksi wajib shift terbuka
    val autoBackup: Boolean       // cadangan otomatis
)
