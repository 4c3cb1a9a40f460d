package com.cyretix.pos.data

import com.cyretix.pos.domain.Calc
import com.cyretix.pos.domain.CalcInput
import com.cyretix.pos.domain.CalcLine
import kotlin.math.roundToLong

class Repo(val db: SqlDb) {

    /** Set catatan per item pesanan. */
    fun setItemNote(orderItemId: Long, note: String) {
        // Notes do not affect totals, so no recalculation is needed.
        db.update("order_item", cv("note" to note), "id=?", arrayOf(orderItemId.toString()))
    }

    /** Diskon untuk satu item: 0 = PERCENT (% dari gross), 1 = AMOUNT (nominal). */
    fun setItemDiscount(orderItemId: Long, kind: Int, value: Long) = db.transaction {
        val c = Cur(db.query("SELECT * FROM order_item WHERE id=?", arrayOf<Any?>(orderItemId)))
        val found = ArrayList<OrderItem>(c.count)
        while (c.moveToNext()) found.add(orderItem(c))
        val it = found.firstOrNull() ?: return@transaction
        // Gross includes modifiers per unit. Example: price 10000, modTotal 2500, qty 2 gives
        // 25000.
        val gross = (it.price + it.modTotal) * it.qty
        // Percent is clamped to 0..100 and rounded to the nearest unit; amount is capped at gross.
        // Example: gross 12500 at 15% gives 1875.
        val disc = if (kind == 0) (gross * value.coerceIn(0, 100) / 100.0).roundToLong()
                   else value.coerceIn(0, gross)
        db.update("order_item", cv("disc_amt" to disc), "id=?", arrayOf(orderItemId.toString()))
        recalc(it.orderId)
        Unit
    }

    /** Hapus item/batal (void) dari pesanan. */
    fun removeItem(orderItemId: Long, reason: String, staff: String) = db.transaction {
        val c = Cur(db.query("SELECT * FROM order_item WHERE id=?", arrayOf<Any?>(orderItemId)))
        val found = ArrayList<OrderItem>(c.count)
        while (c.moveToNext()) found.add(orderItem(c))
        val it = found.firstOrNull() ?: return@transaction
        // Rows still in status 0 are removed outright. Any other status keeps the row for the
        // record and stores "reason · staff" as the void reason.
        if (it.status == 0) {
            // status 0: baris dihapus; selain itu ditandai void (status 9)
            db.delete("order_item", "id=?", arrayOf(orderItemId.toString()))
        } else {
            db.update(
                "order_item",
                cv("status" to 9, "void_reason" to "$reason · $staff"),
                "id=?", arrayOf(orderItemId.toString())
            )
        }
        recalc(it.orderId)
        Unit
    }

    /** Set/hapus diskon level pesanan. kind: 0 = PERCENT, 1 = AMOUNT. */
    fun setOrderDiscount(orderId: Long, name: String, kind: Int, value: Long) = db.transaction {
        db.update(
            "orders",
            cv("disc_name" to name, "disc_kind" to kind, "disc_value" to value),
            "id=?", arrayOf(orderId.toString())
        )
        recalc(orderId)
        Unit
    }

    /** Tautkan pelanggan ke pesanan. Pakai alamat pelanggan bila tipe DELIVERY. */
    fun setCustomer(orderId: Long, c: Customer?) = db.transaction {
        val o = order(orderId) ?: return@transaction
        db.update(
            "orders",
            cv(
                "customer_id" to c?.id,
                "customer_name" to (c?.name ?: ""),
                "customer_phone" to (c?.phone ?: ""),
                "address" to (if (o.type == OrderType.DELIVERY) (c?.address ?: "") else o.address)
            ),
            "id=?", arrayOf(orderId.toString())
        )
        // Otomatis terapkan diskon member bila pesanan belum berdiskon
        val mt = memberType(c?.memberTypeId)
        // The member discount only applies when the order has no discount value yet, so an
        // existing discount is never overwritten.
        if (mt != null && mt.discountPct > 0 && o.discValue == 0L) {
            setOrderDiscount(orderId, "Member ${mt.name}", 0, mt.discountPct.toLong())
        }
        recalc(orderId)
        Unit
    }

    fun updateOrderInfo(
        orderId: Long,
        guests: Int? = null,
        note: String? = null,
        tabName: String? = null,
        address: String? = null,
        phone: String? = null,
        name: String? = null,
        deliveryFee: Long? = null
    ) = db.transaction {
        // hanya kolom yang diberi nilai yang diubah
        val v = cv(
            *listOf(
                "guests" to guests, "note" to note, "tab_name" to tabName,
                "address" to address, "customer_phone" to phone, "customer_name" to name,
                "delivery_fee" to deliveryFee
            ).filter { it.second != null }.toTypedArray()
        )
        // With every argument null there is nothing to write, so no update runs.
        if (v.size > 0) {
            db.update("orders", v, "id=?", arrayOf(orderId.toString()))
            // Delivery fee is the only field here that affects totals, so the other fields skip
            // recalculation.
            if (deliveryFee != null) recalc(orderId)
        }
        Unit
    }

    /** Hapus pesanan kosong (belum ada item). */
    fun discardIfEmpty(orderId: Long) {
        val itemCount = db.scalarLong("SELECT COUNT(*) FROM order_item WHERE order_id=?", arrayOf<Any?>(orderId))
        // Only OPEN orders are deleted, even when they have no items.
        if (itemCount == 0L) db.delete("orders", "id=? AND status='OPEN'", arrayOf(orderId.toString()))
    }

    /**
     * Pindah meja.
     * Update table_name/table_id.
     */
    fun moveTable(orderId: Long, table: DiningTable) {
        db.update(
            "orders",
            cv("table_id" to table.id, "table_name" to table.name),
            "id=?", arrayOf(orderId.toString())
        )
    }

    /** Gabung pesanan: pindahkan semua item [fromId] ke [intoId], batalkan [fromId]. */
    fun mergeOrders(fromId: Long, intoId: Long) = db.transaction {
        val from = order(fromId) ?: return@transaction
        db.update("order_item", cv("order_id" to intoId), "order_id=?", arrayOf(fromId.toString()))
        val into = order(intoId) ?: return@transaction
        db.update("orders", cv("guests" to into.guests + from.guests), "id=?", arrayOf(intoId.toString()))
        db.update("orders", cv("status" to "VOID", "void_reason" to "Digabung ke ${into.number}"), "id=?", arrayOf(fromId.toString()))
        recalc(intoId)
        Unit
    }

    /**
     * Split sebagian: pindahkan [moves] (orderItemId → qty) ke pesanan baru.
     * Qty parsial dipisah jadi baris baru. Mengembalikan id pesanan baru.
     */
    fun splitOrder(orderId: Long, moves: Map<Long, Int>, staff: String): Long = db.transaction {
        // The source order must exist; a missing id throws here.
        val o = order(orderId)!!
        val newId = db.insert("orders", cv(
            "number" to nextNumber(), "type" to o.type.name, "table_id" to o.tableId, "table_name" to o.tableName,
            "guests" to 1, "tab_name" to o.tabName, "status" to "OPEN", "waiter" to staff,
            "created_at" to now(), "service_rate" to o.serviceRate, "tax_rate" to o.taxRate, "tax_included" to o.taxIncluded,
            "note" to "Split dari ${o.number}"
        ))
        moves.forEach { (oiId, qty) ->
            val c = Cur(db.query("SELECT * FROM order_item WHERE id=?", arrayOf<Any?>(oiId)))
            val found = ArrayList<OrderItem>(c.count)
            while (c.moveToNext()) found.add(orderItem(c))
            val it = found.firstOrNull() ?: return@forEach
            // Zero or negative quantities are skipped without changing anything.
            if (qty <= 0) return@forEach
            // Asking for the row's full qty or more moves the whole row rather than splitting it.
            if (qty >= it.qty) {
                db.update("order_item", cv("order_id" to newId), "id=?", arrayOf(oiId.toString()))
            } else {
                // pecah: kurangi baris asal, buat baris baru untuk porsi yang dipindah
                val perUnitDisc = it.discAmt / it.qty
                db.update("order_item", cv("qty" to it.qty - qty, "disc_amt" to (it.discAmt - perUnitDisc * qty)),
                    "id=?", arrayOf(oiId.toString()))
                db.insert("order_item", cv(
                    "order_id" to newId, "item_id" to it.itemId, "name" to it.name, "category" to it.category,
                    "price" to it.price, "cost" to it.cost, "qty" to qty, "mods" to modsJson(it.mods),
                    "mod_total" to it.modTotal, "note" to it.note, "disc_amt" to perUnitDisc * qty,
                    "discountable" to it.discountable, "status" to it.status, "printer_id" to it.printerId,
                    "staff" to it.staff, "created_at" to it.createdAt
                ))
            }
        }
        // Both orders are recalculated, because items and discounts moved between them.
        recalc(orderId)
        recalc(newId)
        newId
    }

    // ─────────────────── Hitung ulang total ──────────────────────────

    /** Hitung ulang subtotal/diskon/layanan/pajak/pembulatan/total dari item. */
    fun recalc(orderId: Long) {
        val o = order(orderId) ?: return
        val co = company()
        // Voided rows (status 9) count toward neither the totals nor the cost. Deleted rows are
        // already gone.
        val items = orderItems(orderId).filter { it.status != 9 }
        val r = Calc.compute(
            CalcInput(
                lines = items.map { CalcLine(it.lineTotal, it.discountable) },
                discKind = o.discKind, discValue = o.discValue,
                serviceRate = o.serviceRate, taxRate = o.taxRate, taxIncluded = o.taxIncluded,
                deliveryFee = o.deliveryFee,
                roundingUnit = co.roundingUnit, roundingMode = co.roundingMode
            )
        )
        // Cost is per unit times qty, summed over non-void rows.
        val cost = items.sumOf { it.cost * it.qty }
        db.update(
            "orders", cv(
                "subtotal" to r.subtotal, "disc_amt" to r.discAmt, "service_amt" to r.serviceAmt,
                "tax_amt" to r.taxAmt, "rounding" to r.rounding, "total" to r.total,
                "cost" to cost
            ), "id=?", arrayOf(orderId.toString())
        )
    }

}
