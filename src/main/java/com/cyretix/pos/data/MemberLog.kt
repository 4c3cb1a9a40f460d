package com.cyretix.pos.data

/** เดินบัญชีสมาชิก — ประวัติเติม/ใช้ยอดของลูกค้า 1 คน */
data class MemberLog(
    val id: Long,
    val kind: String,   // ประเภทรายการ
    val amount: Long,   // สตางค์
    val balance: Long,  // ยอดหลังรายการนี้ (สตางค์)
    val ref: String,    // อ้างอิง
    val at: Long, val staff: String
)
