package com.cyretix.pos.data

/** Mutasi akun member — riwayat isi/pakai saldo satu pelanggan. */
data class MemberLog(
    val id: Long,
    val kind: String,   // jenis transaksi
    val amount: Long,   // rupiah
    val balance: Long,  // saldo setelah transaksi ini (rupiah)
    val ref: String,    // referensi
    val at: Long, val staff: String
)
