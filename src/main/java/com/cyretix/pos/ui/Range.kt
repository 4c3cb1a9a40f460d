package com.cyretix.pos.ui

/**
 * Filter periode laporan.
 */
enum class Range(val label: String) { TODAY("Hari ini"), YESTERDAY("Kemarin"), WEEK("7 hari"), MONTH("Bulan ini"), LAST_MONTH("Bulan lalu"), CUSTOM("Pilih tanggal") }
