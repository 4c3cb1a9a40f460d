/*
 * Saves a purchase or return header, then for each line moves ingredient stock referenced to the
 * header id. Purchases first re-average the ingredient's unit cost.
 */
package com.cyretix.pos.data

import kotlin.math.roundToLong

class RepoRecordPurchaseTx(private val lines: List<Repo.PurchaseLine>, private val retur: Boolean, private val repo: Repo, private val vendor: Vendor?, private val note: String, private val staff: String) : () -> Any? {
    override fun invoke(): Any? {
        // The total rounds to nearest, e.g. 1.5 × 333 = 499.5 becomes 500.
        val total = lines.sumOf { it.qty * it.unitCost }.roundToLong()
        val kind = if (retur) "RETUR" else "BELI"
        val pid = repo.db.insert(
            "purchase", cv(
                "vendor_id" to vendor?.id, "vendor_name" to (vendor?.name ?: ""),
                "at" to repo.now(), "total" to total, "note" to note, "staff" to staff, "kind" to kind
            )
        )
        for (l in lines) {
            // Returns leave the average cost unchanged.
            if (!retur) {
                // HPP rata-rata tertimbang
                val c = Cur(repo.db.query("SELECT stock, cost_per_unit FROM ingredient WHERE id=?", arrayOf<Any?>(l.ingredient.id)))
                val out = ArrayList<Pair<Double, Double>>(c.count)
                while (c.moveToNext()) out.add(Pair(c.getDouble(0), c.getDouble(1)))
                // A missing ingredient row skips the whole line, stock move included.
                val cur = out.firstOrNull() ?: continue
                // Negative stock counts as zero, so the new cost becomes the purchase price.
                val oldQty = cur.first.coerceAtLeast(0.0)
                // Example: 10 at 1000 plus 5 at 1300 gives 16500 / 15 = 1100.
                val newCost = if (oldQty + l.qty > 0)
                    (oldQty * cur.second + l.qty * l.unitCost) / (oldQty + l.qty) else l.unitCost
                repo.db.update("ingredient", cv("cost_per_unit" to newCost), "id=?", arrayOf(l.ingredient.id.toString()))
            }
            // retur menarik kembali (qty negatif)
            repo.moveStock(
                l.ingredient.id, kind, if (retur) -l.qty else l.qty, l.unitCost,
                "PO-$pid", note, staff
            )
        }
        return Unit
}}
