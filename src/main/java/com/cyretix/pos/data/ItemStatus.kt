package com.cyretix.pos.data

/** สถานะรายการ: NEW=ใหม่, SENT=ส่งแล้ว, DONE=เสร็จแล้ว, VOID=ยกเลิก */
object ItemStatus { const val NEW = 0; const val SENT = 1; const val DONE = 2; const val VOID = 9 }
