package com.cyretix.pos.data

/** สมุดรายจ่าย */
data class Expense(
    val id: Long, val category: String, val name: String,
    val amount: Long,            // สตางค์
    val at: Long,                // epoch ms
    val staff: String,
    val note: String,
    val fromDrawer: Boolean      // true = จ่ายจากลิ้นชัก
)
