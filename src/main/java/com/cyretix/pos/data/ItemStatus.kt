package com.cyretix.pos.data

/** Status item pesanan: NEW=baru, SENT=terkirim, DONE=selesai, VOID=batal */
object ItemStatus { const val NEW = 0; const val SENT = 1; const val DONE = 2; const val VOID = 9 }
