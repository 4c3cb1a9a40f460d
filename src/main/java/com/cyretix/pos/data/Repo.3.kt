package com.cyretix.pos.data

import java.util.Calendar
import kotlin.math.roundToLong

class Repo(val db: SqlDb) {

    // ---- Discounts ------------------------------------------------------------

    fun discounts(): List<Discount> {
        val c = Cur(db.query("SELECT * FROM discount ORDER BY id", arrayOf<Any?>()))
        val out = ArrayList<Discount>(c.count)
        while (c.moveToNext()) out.add(discount(c))
        return out
    }

    fun saveDiscount(d: Discount) = upsert(
        "discount", d.id,
        "name" to d.name, "kind" to d.kind, "value" to d.value, "scope" to d.scope,
        "auto" to d.auto, "days" to d.days, "start_time" to d.startTime,
        "end_time" to d.endTime, "item_ids" to d.itemIds.joinToString(","),
        "active" to d.active,
    )

    fun deleteDiscount(id: Long) = delete("discount", id)

    var promoEnabled: Boolean = false

    /** Highest-value active automatic item promo for [itemId] at [at], or null. */
    fun activeItemPromo(itemId: Long, at: Long = now()): Discount? {
        // While promos are off, no stored discount applies, whatever its own flags.
        if (!promoEnabled) return null
        // Example: Sunday (1) gives (1 + 5) % 7 + 1 = 7 and Monday (2) gives (2 + 5) % 7 + 1 = 1.
        val c = Calendar.getInstance().apply { timeInMillis = at }
        // Calendar DAY_OF_WEEK is 1=Sun..7=Sat; stored days use 1=Mon..7=Sun.
        val dow = ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1).toString()
        // Zero-padded "HH:mm" makes string comparison match time order. The start is inclusive,
        // the end exclusive, and a blank bound is open.
        val hhMm = "%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
        // Reloads every discount on each call. Scope 1 marks item promos, and only those listing
        // this item are considered.
        return discounts().filter { d ->
            d.active && d.auto && d.scope == 1 && itemId in d.itemIds &&
                d.days.contains(dow) &&
                (d.startTime.isBlank() || hhMm >= d.startTime) &&
                (d.endTime.isBlank() || hhMm < d.endTime)
        }.maxByOrNull { it.value }
    }

    /** Line-level discount amount from the active automatic item promo. */
    private fun promoAmount(itemId: Long?, unit: Long, qty: Int): Long {
        if (itemId == null) return 0L
        val d = activeItemPromo(itemId) ?: return 0L
        val gross = unit * qty
        // Kind 0 is a percentage of the line: unit 15000, qty 3, value 10 gives 45000 * 10 / 100 =
        // 4500. Otherwise value is per unit and capped at the line: 20000 * 3 = 60000 becomes
        // 45000.
        return if (d.kind == 0) (gross * d.value / 100.0).roundToLong()
        else (d.value * qty).coerceAtMost(gross) // nominal = per unit
    }

    // ---- Member types ----------------------------------------------------------

    fun memberTypes(): List<MemberType> {
        val c = Cur(db.query("SELECT * FROM member_type ORDER BY id", arrayOf<Any?>()))
        val out = ArrayList<MemberType>(c.count)
        while (c.moveToNext()) {
            out.add(
                MemberType(
                    c.long("id"), c.str("name"), c.int("discount_pct"),
                    c.long("earn_per"), c.long("point_value"),
                )
            )
        }
        return out
    }

    /**
     * A null id gives null without querying; otherwise all types are loaded and searched.
     */
    fun memberType(id: Long?): MemberType? = id?.let { mid -> memberTypes().firstOrNull { it.id == mid } }

    fun saveMemberType(m: MemberType) = upsert(
        "member_type", m.id,
        "name" to m.name, "discount_pct" to m.discountPct,
        "earn_per" to m.earnPer, "point_value" to m.pointValue,
    )

    /**
     * Detaching customers and deleting the type share one transaction. Returns the delete result.
     */
    fun deleteMemberType(id: Long): Int = db.transaction {
        // Customers of this type keep their record but lose the membership.
        db.update(
            "customer", cv("member_type_id" to null),
            "member_type_id=?", arrayOf(id.toString()),
        )
        delete("member_type", id)
    }

    // ---- Customers ----------------------------------------------------------

    private fun customer(c: Cur) = Customer(
        c.long("id"), c.str("name"), c.str("phone"), c.str("address"), c.str("note"),
        c.longOrNull("member_type_id"), c.long("points"), c.long("deposit"),
        c.long("total_spent"), c.int("visits"),
    )

    fun customers(query: String = "", membersOnly: Boolean = false): List<Customer> {
        val where = buildString {
            // An empty query becomes "%%", so every customer with a non-null name or phone
            // matches, up to 300 rows.
            append("WHERE (name LIKE ? OR phone LIKE ?)")
            if (membersOnly) append(" AND member_type_id IS NOT NULL")
        }
        val c = Cur(
            db.query(
                "SELECT * FROM customer $where ORDER BY name LIMIT 300",
                arrayOf<Any?>("%$query%", "%$query%"),
            )
        )
        val out = ArrayList<Customer>(c.count)
        while (c.moveToNext()) out.add(customer(c))
        return out
    }

    fun customer(id: Long?): Customer? = id?.let {
        val c = Cur(db.query("SELECT * FROM customer WHERE id=?", arrayOf<Any?>(it)))
        val out = ArrayList<Customer>(c.count)
        while (c.moveToNext()) out.add(customer(c))
        out.firstOrNull()
    }

    /** Exact match on the digits of the phone number; needs at least 6 digits. */
    fun customerByPhone(phone: String): Customer? {
        val digits = phone.filter { it.isDigit() }
        if (digits.length < 6) return null
        // The search only narrows candidates. This check keeps a customer only when the phone
        // digits are exactly equal, not merely containing.
        return customers(digits).firstOrNull { it.phone.filter(Char::isDigit) == digits }
    }

    fun saveCustomer(c: Customer): Long {
        // Id 0 marks a new customer; created_at is set only here. Neither path writes points,
        // deposit, spending or visits.
        return if (c.id == 0L) {
            db.insert("customer", cv(
                "name" to c.name, "phone" to c.phone, "address" to c.address,
                "note" to c.note, "member_type_id" to c.memberTypeId, "created_at" to now(),
            ))
        } else {
            upsert(
                "customer", c.id,
                "name" to c.name, "phone" to c.phone, "address" to c.address,
                "note" to c.note, "member_type_id" to c.memberTypeId,
            )
        }
    }

    fun deleteCustomer(id: Long) = delete("customer", id)

    // ---- Member balances & logs ----------------------------------------------

    fun memberLogs(customerId: Long): List<MemberLog> {
        val c = Cur(
            db.query(
                "SELECT * FROM member_log WHERE customer_id=? ORDER BY at DESC LIMIT 200",
                arrayOf<Any?>(customerId),
            )
        )
        val out = ArrayList<MemberLog>(c.count)
        while (c.moveToNext()) {
            out.add(
                MemberLog(
                    c.long("id"), c.str("kind"), c.long("amount"), c.long("balance"),
                    c.str("ref"), c.long("at"), c.str("staff"),
                )
            )
        }
        return out
    }

    /** Applies a deposit or points delta and writes a log row with the new balance;
     *  callers run it inside a transaction. */
    private fun memberChange(customerId: Long, kind: String, delta: Long, ref: String, staff: String) {
        // Any kind other than "DEPOSIT" changes points. The column is always one of these two
        // fixed names.
        val col = if (kind == "DEPOSIT") "deposit" else "points"
        db.exec("UPDATE customer SET $col = $col + ? WHERE id=?", arrayOf(delta, customerId))
        // Read after the update, so the log row records the balance including this delta.
        val balance = db.scalarLong("SELECT $col FROM customer WHERE id=?", customerId)
        db.insert("member_log", cv(
            "customer_id" to customerId, "kind" to kind, "amount" to delta,
            "balance" to balance, "ref" to ref, "at" to now(), "staff" to staff,
        ))
    }

    fun topUpDeposit(customerId: Long, amount: Long, methodName: String, cash: Boolean, staff: String) {
        // The balance change, its log row and the cash movement commit or fail together.
        db.transaction {
            memberChange(customerId, "DEPOSIT", amount, "Top up · $methodName", staff)
            if (cash) {
                // Records the cash movement only when a shift is open; otherwise the top-up still
                // succeeds without one.
                currentShift()?.let { addCashMoveRaw(it.id, "IN", amount, "Top up deposit member", staff) }
            }
        }
    }

    fun adjustPoints(customerId: Long, delta: Long, note: String, staff: String) {
        db.transaction { memberChange(customerId, "POIN", delta, note, staff) }
    }

    // ---- Orders -----------------------------------------------------------------

    private fun order(c: Cur) = Order(
        c.long("id"), c.str("number"),
        OrderType.valueOf(c.str("type")),
        c.longOrNull("table_id"), c.str("table_name"),
        c.int("guests"), c.longOrNull("customer_id"),
        c.str("customer_name"), c.str("customer_phone"),
        c.str("address"), c.str("tab_name"),
        c.str("status"), c.str("waiter"), c.str("cashier"),
        c.long("created_at"), c.longOrNull("paid_at"),
        c.long("subtotal"), c.str("disc_name"),
        c.int("disc_kind"), c.long("disc_value"),
        c.long("disc_amt"), c.dbl("service_rate"),
        c.long("service_amt"), c.dbl("tax_rate"),
        c.long("tax_amt"), c.bool("tax_included"),
        c.long("delivery_fee"), c.long("rounding"),
        c.long("total"), c.long("paid"), c.long("change_amt"),
        c.long("cost"), c.str("note"), c.int("delivery_status"),
        c.str("driver"), c.str("void_reason"),
        c.str("voided_by"), c.long("refund_amt"),
        c.longOrNull("shift_id"), c.long("points_earned"),
    )

}
