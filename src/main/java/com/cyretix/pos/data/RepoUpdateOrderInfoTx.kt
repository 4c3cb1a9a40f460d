/*
 * Updates only the order fields passed non-null, then recalculates the order.
 */
package com.cyretix.pos.data

class RepoUpdateOrderInfoTx(private val guests: Int?, private val note: String?, private val tabName: String?, private val address: String?, private val phone: String?, private val name: String?, private val deliveryFee: Long?, private val repo: Repo, private val orderId: Long) : () -> Any? {
    override fun invoke(): Any? {
        // Null means leave as is; an empty string still overwrites the column.
        val c = cv()
        guests?.let { c.put("guests", it) }
        note?.let { c.put("note", it) }
        tabName?.let { c.put("tab_name", it) }
        address?.let { c.put("address", it) }
        phone?.let { c.put("customer_phone", it) }
        name?.let { c.put("customer_name", it) }
        deliveryFee?.let { c.put("delivery_fee", it) }
        // Empty changes skip the update, but recalc below still always runs.
        if (c.size > 0) repo.db.update("orders", c, "id=?", arrayOf(orderId.toString()))
        repo.recalc(orderId)
        return Unit
}}
