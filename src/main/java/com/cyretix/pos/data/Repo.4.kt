package com.cyretix.pos.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class Repo(val db: SqlDb) {

    /**
     * A blank or unparsable column yields no mods instead of failing the whole row. The keys must
     * match modsJson.
     */
    private fun parseMods(s: String): List<ChosenMod> {
        if (s.isBlank()) return emptyList()
        return try {
            val a = JSONArray(s)
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                ChosenMod(o.optLong("id"), o.optString("n"), o.optLong("p"))
            }
        } catch (e: Throwable) {
            emptyList()
        }
    }

    /**
     * Writes the "id", "n" and "p" keys that parseMods reads back.
     */
    private fun modsJson(m: List<ChosenMod>): String {
        val a = JSONArray()
        m.forEach { a.put(JSONObject().put("id", it.id).put("n", it.name).put("p", it.price)) }
        return a.toString()
    }

    private fun orderItem(c: Cur) = OrderItem(
        c.long("id"), c.long("order_id"), c.longOrNull("item_id"), c.str("name"), c.str("category"),
        c.long("price"), c.long("cost"), c.int("qty"),
        parseMods(c.str("mods")), c.long("mod_total"), c.str("note"),
        c.long("disc_amt"), c.bool("discountable"),
        c.int("status"), c.str("void_reason"), c.longOrNull("printer_id"),
        c.str("staff"), c.long("created_at"),
    )

    fun order(id: Long): Order? {
        val c = Cur(db.query("SELECT * FROM orders WHERE id=?", arrayOf<Any?>(id)))
        val out = ArrayList<Order>(c.count)
        while (c.moveToNext()) out.add(order(c))
        return out.firstOrNull()
    }

    fun orderItems(orderId: Long): List<OrderItem> {
        val c = Cur(db.query("SELECT * FROM order_item WHERE order_id=? ORDER BY id", arrayOf<Any?>(orderId)))
        val out = ArrayList<OrderItem>(c.count)
        while (c.moveToNext()) out.add(orderItem(c))
        return out
    }

    fun payments(orderId: Long): List<Payment> {
        val c = Cur(db.query("SELECT * FROM payment WHERE order_id=? ORDER BY id", arrayOf<Any?>(orderId)))
        val out = ArrayList<Payment>(c.count)
        while (c.moveToNext()) {
            out.add(Payment(c.long("id"), c.long("order_id"), c.longOrNull("method_id"), c.str("method_name"),
                c.int("method_type"), c.long("amount"), c.long("tendered"), c.long("change_amt"), c.long("at"), c.str("cashier")))
        }
        return out
    }

    fun openOrders(type: OrderType? = null): List<Order> {
        val sql = if (type == null) "SELECT * FROM orders WHERE status='OPEN' ORDER BY created_at"
        else "SELECT * FROM orders WHERE status='OPEN' AND type=? ORDER BY created_at"
        val args: Array<Any?> = if (type == null) emptyArray() else arrayOf(type.name)
        val c = Cur(db.query(sql, args))
        val out = ArrayList<Order>(c.count)
        while (c.moveToNext()) out.add(order(c))
        return out
    }

    fun openOrderForTable(tableId: Long): Order? {
        val c = Cur(db.query("SELECT * FROM orders WHERE status='OPEN' AND type='DINE_IN' AND table_id=?",
            arrayOf<Any?>(tableId)))
        val out = ArrayList<Order>(c.count)
        while (c.moveToNext()) out.add(order(c))
        // If several open dine-in orders share the table, only the first row returned is used.
        return out.firstOrNull()
    }

    /**
     * Numbers are the date plus a daily counter: with 5 orders created since the start of today
     * this returns "yyMMdd-006". Past 999 the counter simply grows to four digits.
     */
    private fun nextNumber(): String {
        val (day, _) = dayRange(now())
        // Counts every order created today, whatever its status.
        val n = db.scalarLong("SELECT COUNT(*) FROM orders WHERE created_at>=?", day) + 1
        val datePart = SimpleDateFormat("yyMMdd", Locale.US).format(Date())
        return "$datePart-${n.toString().padStart(3, '0')}"
    }

    fun createOrder(type: OrderType, table: DiningTable?, guests: Int, staff: String,
                    tabName: String = "", customer: Customer? = null): Long {
        val co = company()
        // With serviceDineInOnly set, only dine-in and tab orders carry the service rate
        val svc = if (co.serviceDineInOnly && type != OrderType.DINE_IN && type != OrderType.TAB) 0.0 else co.serviceRate
        // Delivery fee only applies to delivery orders
        val df = if (type == OrderType.DELIVERY) co.deliveryFee else 0L
        val id = db.insert("orders", cv(
            "number" to nextNumber(), "type" to type.name, "table_id" to table?.id, "table_name" to (table?.name ?: ""),
            "guests" to guests, "tab_name" to tabName, "status" to "OPEN", "waiter" to staff,
            "created_at" to now(), "service_rate" to svc, "tax_rate" to co.taxRate,
            "tax_included" to co.taxIncluded, "delivery_fee" to df,
        ))
        // The customer is attached only after the insert, because it needs the new order id.
        if (customer != null) setCustomer(id, customer)
        return id
    }

    /** Add an item block to an order. An open line with the same item, mods, note and price merges by qty. */
    fun addItem(orderId: Long, item: Item, mods: List<ChosenMod>, qty: Int, note: String, priceOverride: Long?, staff: String) {
        db.transaction {
            // A missing order makes this a silent no-op.
            val order = order(orderId) ?: return@transaction
            // A price override replaces the item's per-order-type price, but mod prices are still
            // added on top.
            val unit = priceOverride ?: item.priceFor(order.type)
            val modTotal = mods.sumOf { it.price }
            val cat = item.categoryId?.let { cid ->
                val c = Cur(db.query("SELECT name FROM category WHERE id=?", arrayOf<Any?>(cid)))
                val names = ArrayList<String?>(c.count)
                while (c.moveToNext()) names.add(c.getString(0))
                names.firstOrNull()
            } ?: ""
            // The item's own printer wins; otherwise the category's printer is used, which may be
            // null.
            val pId = item.printerId ?: item.categoryId?.let { cid ->
                val c = Cur(db.query("SELECT printer_id FROM category WHERE id=?", arrayOf<Any?>(cid)))
                val ids = ArrayList<Long?>(c.count)
                while (c.moveToNext()) ids.add(if (c.isNull(0)) null else c.getLong(0))
                ids.firstOrNull()
            }
            // Merging needs an open line (status 0) with the same item, mods, note and base unit
            // price. Mod prices are not compared directly, only as part of the mod list.
            val existing = orderItems(orderId).firstOrNull {
                it.status == 0 && it.itemId == item.id && it.mods == mods && it.note == note && it.price == unit
            }
            if (existing != null) {
                val newQty = existing.qty + qty
                // The promo is recomputed for the merged quantity, since a per-quantity promo
                // cannot be added up across separate blocks.
                db.update("order_item", cv("qty" to newQty, "disc_amt" to promoAmount(item.id, unit + modTotal, newQty)), "id=?", arrayOf(existing.id.toString()))
            } else {
                db.insert("order_item", cv(
                    "order_id" to orderId, "item_id" to item.id, "name" to item.name, "category" to cat,
                    "price" to unit, "cost" to item.cost, "qty" to qty, "mods" to modsJson(mods), "mod_total" to modTotal,
                    "note" to note, "discountable" to item.discountable,
                    "disc_amt" to promoAmount(item.id, unit + modTotal, qty),
                    "status" to 0, "printer_id" to pId, "staff" to staff, "created_at" to now(),
                ))
            }
            recalc(orderId)
        }
    }

    /** Quantity edit: <=0 removes the line. */
    fun setItemQty(orderItemId: Long, qty: Int) {
        db.transaction {
            val c = Cur(db.query("SELECT * FROM order_item WHERE id=?", arrayOf<Any?>(orderItemId)))
            val found = ArrayList<OrderItem>(c.count)
            while (c.moveToNext()) found.add(orderItem(c))
            val oi = found.firstOrNull() ?: return@transaction
            // A zero or negative quantity deletes the line instead of storing it.
            if (qty <= 0) db.delete("order_item", "id=?", arrayOf(orderItemId.toString()))
            else db.update("order_item", cv("qty" to qty, "disc_amt" to promoAmount(oi.itemId, oi.price + oi.modTotal, qty)), "id=?", arrayOf(orderItemId.toString()))
            // The order id was read before any delete, so totals are still recalculated for the
            // right order.
            recalc(oi.orderId)
        }
    }

}
