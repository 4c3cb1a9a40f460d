package com.cyretix.pos

/** Informasi versi aplikasi — hanya dibaca (read-only). */
object AppInfo {
    /**
     * Compile-time constants are inlined into callers, so changes need recompiling them.
     */
    const val VERSION_NAME = "1.2"
    const val VERSION_CODE = 3
}
