package com.cyretix.pos.domain

import kotlin.math.roundToLong

/**
 * Pipeline perhitungan — aturan urutan ini WAJIB dipertahankan:
 *   subtotal → diskon (hanya item diskon=on) → service → pajak (eksklusif sejak DPP = net+service, atau inklusif) → + ongkir → pembulatan tunai
 */
object Calc {

    fun compute(i: CalcInput): CalcResult {
        val subtotal = i.lines.sumOf { it.total }

        // Dasar diskon: hanya item yang diskon=on
        val discBase = i.lines.filter { it.discountable }.sumOf { it.total }
        val discAmt = when {
            i.discValue <= 0 -> 0L
            // Percent is capped at 100, so the discount never exceeds discBase. Example: discBase
            // 25000 at 10% gives 2500.
            i.discKind == 0 -> (discBase * i.discValue.coerceAtMost(100) / 100.0).roundToLong()
            else -> i.discValue.coerceAtMost(discBase)
        }
        val net = subtotal - discAmt

        val serviceAmt = (net * i.serviceRate / 100.0).roundToLong()
        val taxBase = net + serviceAmt                 // pajak dihitung dari DPP
        // Inclusive tax is taken out of DPP, not added to it. Example: DPP 110000 at 10% gives
        // 110000*10/110 = 10000, and grand stays 110000.
        val taxAmt = if (i.taxIncluded) {
            // harga sudah termasuk pajak
            (taxBase * i.taxRate / (100.0 + i.taxRate)).roundToLong()
        } else {
            (taxBase * i.taxRate / 100.0).roundToLong()
        }
        // ongkir ditambahkan setelah pajak (tidak masuk DPP/pajak)
        var grand = if (i.taxIncluded) taxBase else taxBase + taxAmt
        grand += i.deliveryFee
        val rounded = round(grand, i.roundingUnit, i.roundingMode)
        // rounding is rounded minus grand, so it is negative when rounding down.
        return CalcResult(
            subtotal = subtotal, discAmt = discAmt, serviceAmt = serviceAmt,
            taxAmt = taxAmt, deliveryFee = i.deliveryFee,
            rounding = rounded - grand, total = rounded
        )
    }

    /** unit 0/1 = tanpa pembulatan · mode 0 nearest · 1 naik · 2 turun. */
    fun round(amount: Long, unit: Long, mode: Int): Long {
        if (unit <= 1) return amount
        // floorMod keeps rem non-negative, so negative amounts also round on the unit grid.
        val rem = Math.floorMod(amount, unit)
        if (rem == 0L) return amount
        return when (mode) {
            2 -> amount - rem                         // turun
            1 -> amount - rem + unit                  // naik
            else -> if (rem * 2 >= unit) amount - rem + unit else amount - rem   // nearest
        }
    }

    /** Preset tombol jumlah-bayar tunai. */
    fun quickCash(total: Long): List<Long> {
        if (total <= 0) return emptyList()
        // The set drops duplicate presets. The exact total is always kept, and the result is
        // sorted ascending.
        val set = linkedSetOf(total)
        for (u in longArrayOf(5_000, 10_000, 20_000, 50_000, 100_000)) {
            val v = round(total, u, 1)
            if (v > total) set.add(v)
        }
        listOf(50_000L, 100_000L, 200_000L, 500_000L, 1_000_000L)
            .filter { it > total }.take(2).forEach { set.add(it) }
        return set.sorted().take(6)
    }
}
