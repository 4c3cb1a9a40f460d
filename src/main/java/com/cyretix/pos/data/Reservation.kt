package com.cyretix.pos.data

/** Reservasi meja. status: 0 Dipesan, 1 Datang, 2 Batal, 3 Tidak datang. */
data class Reservation(
    val id: Long, val name: String, val phone: String, val guests: Int,
    val tableId: Long?, val tableName: String, val at: Long, val note: String,
    val dp: Long, val status: Int
) {
    /**
     * Indexed by status 0–3; a status outside that range has no label.
     */
    companion object { val STATUS = listOf("Dipesan", "Datang", "Batal", "Tidak datang") }
}
