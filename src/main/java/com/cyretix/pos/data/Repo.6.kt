package com.cyretix.pos.data

import java.util.Calendar

/** Semua operasi baca/tulis database. */
class Repo(val db: SqlDb) {

    /**
     * A point_value of 0 is treated as 100 so later divisions by it stay valid.
     */
    fun memberType(id: Long?): MemberType? = id?.let { db.one("SELECT * FROM member_type WHERE id=?", it) { c -> MemberType(c.long_("id"), c.str("name"), c.long_("earn_per"), c.long_("point_value").let { v -> if (v == 0L) 100L else v}, c.long_("discount_pct"), c.str("color")) } }

    fun customer(id: Long?): Customer? = id?.let {
        db.one("""SELECT c.*, COALESCE(t.name,'') AS mtype_name FROM customer c
                LEFT JOIN member_type t ON t.id=c.member_type_id WHERE c.id=?""", it) { c ->
            Customer(c.long_("id"), c.str("code"), c.str("name"), c.str("phone"), c.str("address"),
                c.str("note"), c.longOrNull("member_type_id"), c.str("mtype_name"),
                c.long_("points"), c.long_("deposit"), c.long_("total_spent"), c.long_("visits"), c.long_("created_at"))
        }
    }

    /**
     * A zero delta writes neither the balance nor a ledger row. The balance is clamped at 0, but
     * the ledger still records the requested delta. The balance column is read after the update.
     */
    private fun memberChange(customerId: Long, kind: String, delta: Long, ref: String, staff: String) {
        if (delta == 0L) return
        when (kind) {
            "POIN" -> { db.exec("UPDATE customer SET points = MAX(0, points + ?) WHERE id=?", arrayOf(delta, customerId))
                db.exec("""INSERT INTO member_ledger(customer_id,at,kind,amount,balance,note,actor)
                             VALUES(?,?,?,?,(SELECT points FROM customer WHERE id=?),?,?)""", arrayOf(customerId, now(), "POIN", delta, customerId, ref, staff)) }
            "DEPOSIT" -> { db.exec("UPDATE customer SET deposit = MAX(0, deposit + ?) WHERE id=?", arrayOf(delta, customerId))
                db.exec("""INSERT INTO member_ledger(customer_id,at,kind,amount,balance,note,actor)
                             VALUES(?,?,?,?,(SELECT deposit FROM customer WHERE id=?),?,?)""", arrayOf(customerId, now(), "DEPOSIT", delta, customerId, ref, staff)) }
        }
    }

    // ===== Baca order =====
    private fun order(c: Cur) = Order(
        c.long_("id"), c.str("number"), c.long_("created_at"), c.long_("paid_at"),
        c.str("type"), c.str("table_name"), c.str("customer_name"), c.str("status"),
        c.long_("discount"), c.str("discount_note"), c.long_("tax"), c.long_("total"),
        c.long_("paid"), c.long_("change_amt"), c.str("cashier"), c.long_("shift_id"),
        c.str("void_reason"), c.str("voided_by"), c.long_("refund_amt"),
        c.longOrNull("customer_id"), c.long_("points_earned"), c.str("payer"), c.long_("discount_id"),
        c.long_("delivery_status"), c.str("driver"), c.long_("tax_svc"))

    fun order(id: Long): Order? = db.one("SELECT * FROM orders WHERE id=?", id) { order(it) }

    private fun orderItem(c: Cur) = OrderItem(
        c.long_("id"), c.long_("order_id"), c.long_("product_id"), c.str("menu_code"), c.str("name"),
        c.long_("price"), c.long_("qty"), c.long_("disc"), c.str("note"), c.int_("status"),
        c.long_("course"), c.int_("split_part"))

    fun orderItems(orderId: Long): List<OrderItem> =
        db.list("SELECT * FROM order_item WHERE order_id=? AND void=0 ORDER BY id", orderId) { orderItem(it) }

    fun payments(orderId: Long): List<Payment> =
        db.list("SELECT * FROM payment WHERE order_id=? ORDER BY id", orderId) { c ->
            Payment(c.long_("id"), c.long_("order_id"), c.long_("method_id"), c.str("method_name"),
                c.int_("method_type"), c.long_("amount"), c.long_("tendered"), c.long_("change_amt"),
                c.long_("at"), c.str("cashier"), c.long_("shift_id"))
        }

    /**
     * The argument array must match the placeholders one for one and in order: 14 values, with the
     * service-charge flag and percentage repeated for every inline CASE.
     */
    fun recalc(orderId: Long) {
        val skt = db.i("SELECT value FROM config WHERE key='service_charge_pct'")
        val ppn = db.i("SELECT value FROM config WHERE key='tax_pct'")
        val svc = skt > 0
        // When service_charge_pct is above 0, tax is 0 and only the service charge is added.
        // Otherwise tax is tax_pct of subtotal minus discount, e.g. 50000 - 5000 at 10% gives tax
        // 4500 and total 49500. Division truncates, and total is never below 0.
        db.exec("""UPDATE orders SET
            subtotal = COALESCE((SELECT SUM((price+addon)*qty-disc) FROM order_item WHERE order_id=? AND void=0),0),
            tax_svc  = CASE WHEN ? THEN CAST(((subtotal - discount) * ?) / 100 AS INTEGER) ELSE 0 END,
            tax      = CASE WHEN ? THEN 0 ELSE CAST(((subtotal - discount + (CASE WHEN ? THEN CAST(((subtotal - discount) * ?) / 100 AS INTEGER) ELSE 0 END)) * ?) / 100 AS INTEGER) END,
            total    = MAX(0, subtotal - discount + (CASE WHEN ? THEN CAST(((subtotal - discount) * ?) / 100 AS INTEGER) ELSE 0 END)
                                                  + (CASE WHEN ? THEN 0 ELSE CAST(((subtotal - discount + (CASE WHEN ? THEN CAST(((subtotal - discount) * ?) / 100 AS INTEGER) ELSE 0 END)) * ?) / 100 AS INTEGER) END))
            WHERE id=?""",
            arrayOf(orderId, if (svc) 1 else 0, skt, if (svc) 1 else 0, if (svc) 1 else 0, skt, ppn,
            if (svc) 1 else 0, skt, if (svc) 1 else 0, if (svc) 1 else 0, skt, ppn, orderId))
    }

    // ===== Pembayaran =====
    data class Tender(val method: PaymentMethod, val amount: Long, val tendered: Long)

    fun sendToKitchen(orderId: Long): List<OrderItem> = db.transaction {
        // Item baru (status 0) ditandai terkirim ke dapur (status 1).
        val fresh = orderItems(orderId).filter { it.status == 0 }
        /**
         * whereArgs are passed as strings, so the ids and status are converted with toString.
         */
        if (fresh.isNotEmpty()) db.update("order_item", cv("status" to 1), "order_id=? AND status=?", arrayOf(orderId.toString(), "0"))
        fresh
    }

    fun pay(orderId: Long, tenders: List<Tender>, cashier: String): Order = db.transaction {
        recalc(orderId)
        val o = order(orderId)!!
        val shift = currentShift()
        val t = now()
        val paidTotal = tenders.sumOf { it.amount }
        val tenderedTotal = tenders.sumOf { it.tendered }
        // Overall change is tendered minus paid and is never negative.
        val change = (tenderedTotal - paidTotal).coerceAtLeast(0L)
        for (td in tenders) {
            db.insert("payment", cv("order_id" to orderId, "method_id" to td.method.id,
                "method_name" to td.method.name, "method_type" to td.method.type,
                "amount" to td.amount, "tendered" to td.tendered,
                "change_amt" to (td.tendered - td.amount).coerceAtLeast(0L),
                "at" to t, "cashier" to cashier, "shift_id" to shift?.id))
            // Bayar dari saldo deposit/poin member.
            if (o.customerId != null) {
                val mt = memberType(customer(o.customerId)?.memberTypeId)
                when (td.method.type) {
                    2 -> memberChange(o.customerId, "DEPOSIT", -td.amount, "Bayar ${o.number}", cashier)
                    3 -> {
                        val pv = (mt?.pointValue ?: 100).coerceAtLeast(1)
                        // Redeemed points round up so a part-point is never free: 150 paid at
                        // point value 100 takes 2 points. The floor of 1 keeps the divisor from
                        // being 0.
                        memberChange(o.customerId, "POIN", -((td.amount + pv - 1) / pv), "Tukar poin ${o.number}", cashier)
                    }
                }
            }
        }
        // Paying also marks any items not yet sent (status 0) as sent to the kitchen.
        db.update("order_item", cv("status" to 1), "order_id=? AND status=?", arrayOf(orderId.toString(), "0"))
        // Poin loyalti dari belanja (kecuali porsi yang dibayar pakai poin).
        var earned = 0L
        if (o.customerId != null) {
            val mt = memberType(customer(o.customerId)?.memberTypeId)
            if (mt != null && mt.earnPer > 0) {
                val pointedPaid = tenders.filter { it.method.type == 3 }.sumOf { it.amount }
                // Only the non-point part earns points: 60000 paid with 10000 in points at earnPer
                // 10000 earns 5.
                earned = (paidTotal - pointedPaid) / mt.earnPer
                if (earned > 0) memberChange(o.customerId, "POIN", earned, "Belanja ${o.number}", cashier)
            }
            db.exec("UPDATE customer SET total_spent = total_spent + ?, visits = visits + 1 WHERE id=?",
                arrayOf(paidTotal, o.customerId))
        }
        // -1.0 takes stock out on sale. voidOrder passes +1.0 to put it back.
        deductStock(orderId, o.number, -1.0, cashier)
        db.update("orders", cv("status" to "PAID", "paid_at" to t, "paid" to paidTotal, "change_amt" to change,
            "cashier" to cashier, "shift_id" to shift?.id, "points_earned" to earned),
            "id=?", arrayOf(orderId.toString()))
        order(orderId)!!
    }

    // ===== Void / refund =====
    fun voidOrder(orderId: Long, reason: String, staff: String) {
        db.transaction {
            // An unknown id does nothing.
            val o = order(orderId) ?: return@transaction
            if (o.status == "PAID") {
                val pays = payments(orderId)
                deductStock(orderId, o.number, +1.0, staff)
                // Pembatalan bon membalik dampak member: deposit kembali,
                // poin dikembalikan, poin dari belanja ditarik.
                if (o.customerId != null) {
                    for (p in pays) when (p.methodType) {
                        0 -> Unit   // tunai ikut arus kas keluar di bawah
                        2 -> memberChange(o.customerId, "DEPOSIT", p.amount, "Refund ${o.number}", staff)
                        3 -> {
                            val pv = (memberType(customer(o.customerId)?.memberTypeId)?.pointValue ?: 100).coerceAtLeast(1)
                            // This uses the same round-up as in pay, so the points given back
                            // equal those taken, provided the member type's point value has not
                            // changed since.
                            memberChange(o.customerId, "POIN", (p.amount + pv - 1) / pv, "Refund ${o.number}", staff)
                        }
                    }
                    // This takes back the points_earned stored at payment, not a recomputed value.
                    if (o.pointsEarned > 0) memberChange(o.customerId, "POIN", -o.pointsEarned, "Batal poin ${o.number}", staff)
                    db.exec("UPDATE customer SET total_spent = MAX(0, total_spent - ?), visits = MAX(0, visits - 1) WHERE id=?",
                        arrayOf(o.paid, o.customerId))
                }
                val cashBack = pays.filter { it.methodType == 0 }.sumOf { it.amount }
                // Cash is refunded as a cash-out only when a shift is open, and it goes to the
                // current shift, not the one that took the sale.
                if (cashBack > 0) currentShift()?.let { addCashMoveRaw(it.id, "OUT", cashBack, "Refund ${o.number}", staff) }
                // refund_amt is the order total, not the amount paid.
                db.update("orders", cv("status" to "VOID", "refund_amt" to o.total, "void_reason" to reason,
                    "voided_by" to staff), "id=?", arrayOf(orderId.toString()))
            } else {
                // Unpaid orders are only marked VOID. No payment, stock or member balance is
                // touched.
                db.update("orders", cv("status" to "VOID", "void_reason" to reason, "voided_by" to staff),
                    "id=?", arrayOf(orderId.toString()))
            }
        }
    }

    fun receipts(from: Long, to: Long, query: String = ""): List<Order> {
        val q = "%$query%"
        // An empty query becomes "%%" and matches every row. Open orders are excluded, and at most
        // 500 rows are returned, newest first.
        return db.list("SELECT * FROM orders WHERE status<>'OPEN' AND COALESCE(paid_at, created_at) BETWEEN ? AND ? AND (number LIKE ? OR customer_name LIKE ? OR table_name LIKE ?) ORDER BY COALESCE(paid_at, created_at) DESC LIMIT 500",
            from, to, q, q, q) { order(it) }
    }

    // ===== Dapur =====
    class KitchenTicket(val order: Order, val items: List<OrderItem>)

    fun kitchenQueue(): List<KitchenTicket> {
        /**
         * Status 1 means sent but not done. Tickets are ordered by order creation time, and items
         * keep their created_at order.
         */
        val rows = db.list("SELECT i.* FROM order_item i JOIN orders o ON o.id=i.order_id WHERE i.status=? AND o.status<>'VOID' ORDER BY i.created_at", 1) { orderItem(it) }
        return rows.groupBy { it.orderId }.mapNotNull { (oid, items) ->
            order(oid)?.let { KitchenTicket(it, items) } }
            .sortedBy { it.order.createdAt }
    }

    fun setItemDone(orderItemId: Long) { db.update("order_item", cv("status" to 2), "id=?", arrayOf(orderItemId.toString())) }
    fun setOrderItemsDone(orderId: Long) { db.update("order_item", cv("status" to 2), "order_id=? AND status=?", arrayOf(orderId.toString(), "1")) }

    // ===== Delivery =====
    fun deliveries(includeDone: Boolean): List<Order> {
        val from = dayRange(now()).first
        // Open deliveries show from any day, others only from today. Without includeDone, only
        // delivery_status below 3 is listed.
        return db.list("SELECT * FROM orders WHERE type='DELIVERY' AND status<>'VOID' AND (status='OPEN' OR created_at>=?) ${if (includeDone) "" else "AND delivery_status<3"} ORDER BY created_at DESC", from) { order(it) }
    }

    fun setDelivery(orderId: Long, status: Int, driver: String?) {
        val c = cv("delivery_status" to status)
        // A null driver leaves the stored driver unchanged.
        if (driver != null) c["driver"] = driver
        db.update("orders", c, "id=?", arrayOf(orderId.toString()))
    }

    // ===== Shift & kas =====
    private fun shift(c: Cur) = Shift(c.long_("id"), c.long_("opened_at"), c.longOrNull("closed_at"),
        c.str("opened_by"), c.str("closed_by"), c.long_("opening_cash"), c.long_("cash_sales"),
        c.long_("cash_in"), c.long_("cash_out"), c.long_("expected"), c.long_("counted"),
        c.long_("diff"), c.str("note"))

    /**
     * If several shifts are open, the newest by id is used.
     */
    fun currentShift(): Shift? = db.one("SELECT * FROM shift WHERE closed_at IS NULL ORDER BY id DESC LIMIT 1") { shift(it) }

    companion object {
        /**
         * Returns local midnight and the next midnight. The end is exclusive and follows the
         * default time zone.
         */
        fun dayRange(at: Long): Pair<Long, Long> {
            val cal = Calendar.getInstance().apply { timeInMillis = at }
            cal.set(Calendar.HOUR_OF_DAY, 0); cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0); cal.set(Calendar.MILLISECOND, 0)
            val start = cal.timeInMillis
            cal.add(Calendar.DAY_OF_MONTH, 1)
            return start to cal.timeInMillis
        }
    }
}
