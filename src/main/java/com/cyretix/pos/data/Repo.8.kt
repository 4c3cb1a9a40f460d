package com.cyretix.pos.data

import kotlin.math.roundToLong

class Repo(val db: SqlDb) {

    /**
     * The recipe rows that point at this ingredient are removed first, in the same transaction, so
     * no recipe line is left pointing at a missing ingredient.
     */
    fun deleteIngredient(id: Long): Int = db.transaction {
        db.delete("recipe", "ingredient_id=?", arrayOf(id.toString()))
        delete("ingredient", id)
    }

    // ── Resipi: item/modifier → bahan ─────────────────────────────
    private fun recipeLine(c: Cur) = RecipeLine(
        c.long("id"), c.longOrNull("item_id"), c.longOrNull("modifier_id"),
        c.long("ingredient_id"), c.str("iname"), c.str("unit"), c.dbl("qty")
    )

    /**
     * When itemId is null the lookup goes by modifierId. If both are null, the query compares with
     * NULL and returns no rows.
     */
    fun recipe(itemId: Long? = null, modifierId: Long? = null): List<RecipeLine> =
        if (itemId != null)
            db.list("SELECT r.*, g.name AS iname, g.unit FROM recipe r JOIN ingredient g ON g.id=r.ingredient_id WHERE r.item_id=?", itemId) { recipeLine(it) }
        else
            db.list("SELECT r.*, g.name AS iname, g.unit FROM recipe r JOIN ingredient g ON g.id=r.ingredient_id WHERE r.modifier_id=?", modifierId) { recipeLine(it) }

    fun saveRecipeLine(itemId: Long?, modifierId: Long?, ingredientId: Long, qty: Double) {
        db.insert("recipe", cv("item_id" to itemId, "modifier_id" to modifierId,
            "ingredient_id" to ingredientId, "qty" to qty))
    }

    fun deleteRecipeLine(id: Long) = delete("recipe", id)

    /** Kos bahan satu item ikut resipi. */
    fun recipeCost(itemId: Long): Long = recipe(itemId).sumOf { r ->
        r.qty * db.scalarDouble("SELECT cost_per_unit FROM ingredient WHERE id=?", r.ingredientId)
    }.roundToLong()

    // ── Stok: gerakan + baki ────────────────────────────────────
    /** Letakkan gerakan ikut ledger — baki naik/turun ikut qty bertanda. */
    internal fun moveStock(ingredientId: Long, kind: String, qty: Double, unitCost: Double,
                  ref: String, note: String, staff: String) {
        // A zero quantity changes nothing and writes no ledger row.
        if (qty == 0.0) return
        // The balance update and the ledger insert are not wrapped here. Callers run them inside
        // db.transaction so the two stay in step.
        db.exec("UPDATE ingredient SET stock = stock + ? WHERE id=?", qty, ingredientId)
        db.insert("stock_move", cv(
            "ingredient_id" to ingredientId, "kind" to kind, "qty" to qty,
            "unit_cost" to unitCost, "ref" to ref, "note" to note,
            "at" to now(), "staff" to staff
        ))
    }

    /** Kurang/pulih stok ikut resipi untuk sepenuh resit — sign: negatif = jual, positif = refund. */
    private fun deductStock(orderId: Long, ref: String, sign: Double, staff: String) {
        // Usage is summed per ingredient, so each receipt writes one ledger row per ingredient.
        // Example: an item uses 0.2 flour and its modifier uses 0.1, on a line of qty 3, giving
        // 0.6 + 0.3 = 0.9, which is moved as -0.9 on a sale.
        val use = HashMap<Long, Double>()  // ingredientId → qty
        // Lines with status 9 are skipped, the same status the report treats as voided items.
        // Modifier quantities are scaled by the line qty.
        orderItems(orderId).filter { it.status != 9 }.forEach { line ->
            line.itemId?.let { iid -> recipe(itemId = iid).forEach { r ->
                use[r.ingredientId] = (use[r.ingredientId] ?: 0.0) + r.qty * line.qty } }
            line.mods.forEach { mo -> recipe(modifierId = mo.id).forEach { r ->
                use[r.ingredientId] = (use[r.ingredientId] ?: 0.0) + r.qty * line.qty } }
        }
        // Only a negative sign counts as a sale. Zero or a positive sign is recorded as REFUND.
        val kind = if (sign < 0) "JUAL" else "REFUND"
        use.forEach { (ing, q) -> moveStock(ing, kind, sign * q, 0.0, ref, "", staff) }
    }

    // ── Belian ──────────────────────────────────────────────────
    /** Simpan penyata belian: naikkan stok tiap bahan ikut kuantiti, rekod kos sejarah. */
    fun recordPurchase(vendor: Vendor?, lines: List<PurchaseLine>, note: String,
                       staff: String, retur: Boolean) = db.transaction {
        // The total is rounded once after summing. Example: 2.5×3 + 1.25×2 = 10.0, stored as 10.
        val total = lines.sumOf { it.qty * it.unitCost }.roundToLong()
        val pid = db.insert("purchase", cv(
            "vendor_id" to vendor?.id, "vendor_name" to (vendor?.name ?: ""),
            "at" to now(), "total" to total, "note" to note, "staff" to staff,
            "kind" to if (retur) "RETUR" else "BELI"
        ))
        // A return is stored as RETUR on the purchase, and as KELUAR with a negated qty in the
        // stock ledger.
        val kind = if (retur) "KELUAR" else "BELI"
        lines.forEach { ln ->
            db.insert("purchase_line", cv(
                "purchase_id" to pid, "ingredient_id" to ln.ingredientId,
                "ingredient_name" to ln.ingredientName, "qty" to ln.qty, "unit_cost" to ln.unitCost
            ))
            // The ref reads "PO#<id>", with " • <vendor name>" added when a vendor is given.
            moveStock(ln.ingredientId, kind, if (retur) -ln.qty else ln.qty, ln.unitCost,
                      "PO#$pid" + if (vendor != null) " • ${vendor.name}" else "", "", staff)
            // kos seunit sentiasa ikut harga belian terkini bahan itu
            if (!retur) db.exec("UPDATE ingredient SET cost_per_unit=? WHERE id=?",
                ln.unitCost, ln.ingredientId)
        }
    }

    /**
     * BETWEEN includes both ends of the range.
     */
    fun purchases(from: Long, to: Long): List<Purchase> = db.list(
        "SELECT * FROM purchase WHERE at BETWEEN ? AND ? ORDER BY at DESC", from, to
    ) { c -> Purchase(c.long("id"), c.str("vendor_name"), c.long("at"),
        c.long("total"), c.str("note"), c.str("staff"), c.str("kind")) }

    /** Laras stok manual. */
    fun adjustStock(ingredientId: Long, delta: Double, kind: String,
                    note: String, staff: String) = db.transaction {
        moveStock(ingredientId, kind, delta, 0.0, "", note, staff)
    }

    /** Stok sebenar setiap bahan — laras tolak baki. Cuma bahan yang beza yang direkodkan. */
    fun stockOpname(counts: Map<Long, Double>, staff: String) = db.transaction {
        // Ingredients missing from counts are left untouched.
        counts.forEach { (ingId, actual) ->
            val stock = db.scalarDouble("SELECT stock FROM ingredient WHERE id=?", ingId)
            val diff = actual - stock
            // The 1e-9 threshold ignores floating-point noise. Example: stock 4.5 counted as 4.0
            // gives a LARAS move of -0.5.
            if (Math.abs(diff) > 1e-9)
                moveStock(ingId, "LARAS", diff,
                          db.scalarDouble("SELECT cost_per_unit FROM ingredient WHERE id=?", ingId),
                          "", "Laras stok sebenar", staff)
        }
    }

    fun stockMoves(ingredientId: Long?, from: Long, to: Long): List<StockMove> {
        // The ingredient filter is added only when an id is given. At most the newest 500 moves
        // are returned.
        val w = if (ingredientId != null) "AND m.ingredient_id=$ingredientId" else ""
        return db.list(
            "SELECT m.*, g.name AS iname, g.unit FROM stock_move m " +
            "JOIN ingredient g ON g.id=m.ingredient_id WHERE m.at BETWEEN ? AND ? $w " +
            "ORDER BY m.at DESC LIMIT 500", from, to
        ) { c -> StockMove(c.long("id"), c.long("ingredient_id"), c.str("iname"),
            c.str("unit"), c.str("kind"), c.dbl("qty"), c.dbl("unit_cost"),
            c.str("ref"), c.str("note"), c.long("at"), c.str("staff")) }
    }

    fun vendors(): List<Vendor> = db.list("SELECT * FROM vendor ORDER BY name") { c ->
        Vendor(c.long("id"), c.str("name"), c.str("contact"), c.str("phone"), c.str("address")) }

    fun saveVendor(v: Vendor): Long = upsert("vendor", v.id, "name" to v.name,
        "contact" to v.contact, "phone" to v.phone, "address" to v.address)

    fun deleteVendor(id: Long) = delete("vendor", id)

    // ── Laporan (ikut tarikh bayaran — paid_at) ─────────────────────
    fun report(from: Long, to: Long): Report {
        // Paid orders are filtered by paid_at, but voids are filtered by created_at. Voids whose
        // reason starts with "Digabung" are left out of the void figures.
        val p = "o.status='PAID' AND o.paid_at BETWEEN $from AND $to"
        val voidW = "o.status='VOID' AND o.created_at BETWEEN $from AND $to" +
            " AND o.void_reason NOT LIKE 'Digabung%'"
        // Jumlah satu lajur pesanan yang sudah dibayar
        fun s(col: String) = db.scalarLong("SELECT SUM(o.$col) FROM orders o WHERE $p")
        // Lajur: label, qty, jumlah, kos (pilihan)
        val rows = { sql: String ->
            db.list(sql) {
                // A null label becomes "-". Cost is read only when the query returns a fourth
                // column, otherwise it is 0.
                Row(it.getString(0) ?: "-", it.getDouble(1), it.getLong(2),
                    if (it.columnCount > 3) it.getLong(3) else 0L)
            }
        }
        // Item discounts exclude voided lines, matching the gross item sum.
        val itemDisc = db.scalarLong(
            "SELECT SUM(i.disc_amt) FROM order_item i JOIN orders o ON o.id=i.order_id WHERE $p AND i.status<>9")
        val labor = workTimes(from, to).sumOf { it.pay() }
        return Report(
            from, to,
            db.scalarLong("SELECT COUNT(*) FROM orders o WHERE $p"),
            s("guests"),
            db.scalarLong("SELECT SUM((i.price+i.mod_total)*i.qty) FROM order_item i JOIN orders o ON o.id=i.order_id WHERE $p AND i.status<>9"),
            itemDisc,
            s("subtotal"), s("disc_amt"), s("service_amt"), s("tax_amt"),
            s("delivery_fee"), s("rounding"), s("total"), s("cost"),
            db.scalarLong("SELECT COUNT(*) FROM orders o WHERE $voidW"),
            db.scalarLong("SELECT SUM(CASE WHEN o.refund_amt>0 THEN o.refund_amt ELSE o.total END) FROM orders o WHERE $voidW"),
            rows("SELECT i.name || ' \u2014 ' || i.void_reason, SUM(i.qty), SUM((i.price+i.mod_total)*i.qty) FROM order_item i JOIN orders o ON o.id=i.order_id WHERE i.status=9 AND i.created_at BETWEEN $from AND $to GROUP BY 1 ORDER BY 3 DESC"),
            db.scalarLong("SELECT SUM(amount) FROM expense WHERE at BETWEEN $from AND $to"),
            rows("SELECT p.method_name, COUNT(*), SUM(p.amount) FROM payment p JOIN orders o ON o.id=p.order_id WHERE $p GROUP BY 1 ORDER BY 3 DESC"),
            rows("SELECT i.name, SUM(i.qty), SUM((i.price+i.mod_total)*i.qty - i.disc_amt), SUM(i.cost*i.qty) FROM order_item i JOIN orders o ON o.id=i.order_id WHERE $p AND i.status<>9 GROUP BY i.name ORDER BY 3 DESC"),
            rows("SELECT CASE WHEN i.category='' THEN 'Tanpa kategori' ELSE i.category END, SUM(i.qty), SUM((i.price+i.mod_total)*i.qty - i.disc_amt) FROM order_item i JOIN orders o ON o.id=i.order_id WHERE $p AND i.status<>9 GROUP BY 1 ORDER BY 3 DESC"),
            rows("SELECT o.type, COUNT(*), SUM(o.total) FROM orders o WHERE $p GROUP BY 1 ORDER BY 3 DESC").map { r ->
                // Nama jenis pesanan yang dikenali diganti dengan labelnya
                r.copy(label = runCatching { OrderType.valueOf(r.label).label }.getOrDefault(r.label))
            },
            rows("SELECT CASE WHEN o.cashier='' THEN '-' ELSE o.cashier END, COUNT(*), SUM(o.total) FROM orders o WHERE $p GROUP BY 1 ORDER BY 3 DESC"),
            rows("SELECT strftime('%H', o.paid_at/1000, 'unixepoch', 'localtime') || ':00', COUNT(*), SUM(o.total) FROM orders o WHERE $p GROUP BY 1 ORDER BY 1"),
            rows("SELECT strftime('%Y-%m-%d', o.paid_at/1000, 'unixepoch', 'localtime'), COUNT(*), SUM(o.total) FROM orders o WHERE $p GROUP BY 1 ORDER BY 1"),
            rows("SELECT CASE WHEN category='' THEN 'Lain-lain' ELSE category END, COUNT(*), SUM(amount) FROM expense WHERE at BETWEEN $from AND $to GROUP BY 1 ORDER BY 3 DESC"),
            labor
        )
    }
}
