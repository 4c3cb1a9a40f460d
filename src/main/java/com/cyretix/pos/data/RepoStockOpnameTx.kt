/*
 * Applies a physical stock count: each counted ingredient gets an OPNAME movement equal to the gap
 * from its recorded stock.
 */
package com.cyretix.pos.data

import com.cyretix.pos.domain.Money

class RepoStockOpnameTx(private val counts: Map<Long, Double>, private val repo: Repo, private val staff: String) : () -> Any? {
    override fun invoke(): Any? {
        for ((iid, counted) in counts) {
            val cur = repo.db.scalarDouble("SELECT stock FROM ingredient WHERE id=?", iid)
            // E.g. stock 12 counted as 9 gives -3.
            val delta = counted - cur
            repo.moveStock(
                iid, "OPNAME", delta, 0.0, "",
                "Hitung fisik " + Money.qty(counted), staff
            )
        }
        return Unit
}}
