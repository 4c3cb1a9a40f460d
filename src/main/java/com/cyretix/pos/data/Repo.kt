/*
 * Holds all the SQL reads and writes the point-of-sale app needs. Cursor rows become the package's
 * data classes, and edits go back through insert, update and delete calls on db. Orders form one
 * pipeline: createOrder writes the header, and addItem and the other line edits change order_item
 * rows and end by calling recalc to rewrite the stored totals. sendToKitchen and kitchenQueue move
 * lines through their status values, while pay and voidOrder settle an order and touch payments,
 * member balances, the cash drawer and stock. Most multi-step changes run inside db.transaction so
 * their rows change together. The only mutable fields are deviceCode, which selects this device's
 * printers, and promoEnabled, which gates automatic item promos.
 */
package com.cyretix.pos.data

import com.cyretix.pos.domain.Calc
import com.cyretix.pos.domain.CalcInput
import com.cyretix.pos.domain.CalcLine
import com.cyretix.pos.domain.Money
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Akses data aplikasi: query SQL ke [db].
 *
 * Kontrak: method publik memakai data class paket ini. Teks SQL plain ("?" positional).
 */
class Repo(
    val db: SqlDb,
    /** Kode perangkat ini — menentukan printer mana yang dipakai di perangkat ini. */
    private var deviceCode: String = ""
) {
    /** Identitas perangkat ini. */
    fun setDeviceCode(code: String) { deviceCode = code }
    /**
     * Gate for automatic item promos: while false, activeItemPromo returns null, so promoAmount
     * adds no line discount.
     */
    private var promoEnabled = true
    /**
     * Current time in epoch milliseconds. Every timestamp stored here and the day windows used by
     * tableStates, nextNumber and deliveries come from it.
     */
    internal fun now() = System.currentTimeMillis()
    /** Teruskan checkpoint ke [db]. */
    fun checkpoint() = db.checkpoint()
    /** Tutup DB. */
    fun close() = db.close()

    // ── Util DB (operasi [db]) ──
    private inline fun <T> tx(crossinline block: () -> T): T = db.transaction { block() }
    /**
     * Id 0 means a new row: it inserts and returns the id from db.insert. Any other id updates
     * that row and returns the same id. Example: saving an item with id 0 creates it, and saving
     * it again as id 42 rewrites row 42.
     */
    private fun upsert(table: String, id: Long, vararg values: Pair<String, Any?>): Long {
        val v = cv(*values)
        return if (id == 0L) db.insert(table, v) else { db.update(table, v, "id=?", arrayOf(id.toString())); id }
    }
    /**
     * Deletes by primary key and returns what db.delete returns. Callers that must clear child
     * rows first do so themselves inside a transaction.
     */
    private fun delete(table: String, id: Long) = db.delete(table, "id=?", arrayOf(id.toString()))

    // ── Setting ──
    fun setting(k: String, def: String = ""): String =
        db.one("SELECT v FROM setting WHERE k=?", k) { it.getString(0) } ?: def
    /**
     * Uses the REPLACE conflict mode, so writing a key that already exists replaces its value
     * instead of adding a second row.
     */
    fun setSetting(k: String, v: String) = db.insert("setting", cv("k" to k, "v" to v), Conflict.REPLACE)

    /**
     * Reads the whole setting table in one query and builds Company from it. Numbers that are
     * absent or unparsable become 0, a flag is true only for the exact text "1", and a missing
     * tax_name falls back to "Pajak". recalc, createOrder and receiptPrinter call this on every
     * use, so a settings change takes effect on the next call.
     */
    fun company(): Company {
        // Null values become empty strings, so the typed readers below treat a null value like a
        // missing key: both end up as 0 or false.
        val m = db.list("SELECT k, v FROM setting") { it.getString(0) to (it.getString(1) ?: "") }.toMap()
        // Pembaca nilai setting bertipe
        fun d(k: String) = m[k]?.toDoubleOrNull() ?: 0.0
        // Only "1" counts as true; "true" or "yes" read as false.
        fun b(k: String) = m[k] == "1"
        // Reads whole-number settings such as rounding_unit and delivery_fee; rounding_mode also
        // goes through it and is then narrowed to Int.
        fun l(k: String) = m[k]?.toLongOrNull() ?: 0L
        // receiptPrinterId is the one nullable field: it stays null when the setting is absent or
        // not a number, and receiptPrinter then falls back to any active receipt printer here.
        return Company(
            name = m["name"] ?: "", address = m["address"] ?: "",
            phone = m["phone"] ?: "", footer = m["footer"] ?: "",
            taxName = m["tax_name"] ?: "Pajak",
            taxRate = d("tax_rate"), taxIncluded = b("tax_included"),
            serviceRate = d("service_rate"), serviceDineInOnly = b("service_dine_in_only"),
            roundingUnit = l("rounding_unit"), roundingMode = l("rounding_mode").toInt(),
            deliveryFee = l("delivery_fee"),
            receiptPrinterId = m["receipt_printer_id"]?.toLongOrNull(),
            autoPrintReceipt = b("auto_print_receipt"),
            autoKitchen = b("auto_kitchen"),
            requireShift = b("require_shift"),
            autoBackup = b("auto_backup"),
        )
    }

    // ── User ──
    private fun user(c: Cur) = User(c.long("id"), c.str("name"), c.str("pin"),
        Role.valueOf(c.str("role")), c.long("hourly_pay"), c.bool("active"))
    /**
     * The active filter is a fixed clause spliced into the SQL text, not a bound parameter; rows
     * come back in id order.
     */
    fun users(includeInactive: Boolean = true): List<User> =
        db.list("SELECT * FROM users ${if (includeInactive) "" else "WHERE active=1"} ORDER BY id") { user(it) }
    /**
     * Inactive users never match, so disabling a user blocks PIN login without deleting the row.
     */
    fun userByPin(pin: String): User? =
        db.one("SELECT * FROM users WHERE pin=? AND active=1", pin) { user(it) }
    /**
     * Role is stored by enum name and read back with Role.valueOf in user(), so renaming an enum
     * constant makes existing rows fail to load.
     */
    fun saveUser(u: User) = upsert("users", u.id, "name" to u.name, "pin" to u.pin,
        "role" to u.role.name, "hourly_pay" to u.hourlyPay, "active" to u.active)
    /**
     * Counts other users with the same PIN, active or not. Pass the edited user's own id as
     * exceptId, or 0 for a new user.
     */
    fun pinTaken(pin: String, exceptId: Long) =
        db.scalarLong("SELECT COUNT(*) FROM users WHERE pin=? AND id<>?", pin, exceptId) > 0L
    fun deleteUser(id: Long) = delete("users", id)

    /**
     * OWNER always gets every Perm without reading role_perm. Other roles get their stored names,
     * and a name that no longer matches a Perm constant is dropped instead of throwing.
     */
    fun perms(role: Role): Set<Perm> =
        if (role == Role.OWNER) Perm.entries.toSet()
        else db.list("SELECT perm FROM role_perm WHERE role=?", role.name) { p ->
            runCatching { Perm.valueOf(p.getString(0) ?: "") }.getOrNull() }.filterNotNull().toSet()
    /**
     * Granting uses IGNORE, so turning on a permission that is already stored keeps a single row.
     * Revoking deletes the role and perm pair. For OWNER neither affects perms(), which never
     * reads the table for that role.
     */
    fun setPerm(role: Role, perm: Perm, on: Boolean) {
        if (on) db.insert("role_perm", cv("role" to role.name, "perm" to perm.name), Conflict.IGNORE)
        else db.delete("role_perm", "role=? AND perm=?", arrayOf(role.name, perm.name))
    }

    // ── Area meja & Meja ──
    fun tableGroups(): List<TableGroup> = db.list("SELECT * FROM table_group ORDER BY sort, id") {
        TableGroup(it.long("id"), it.str("name"), it.int("sort")) }
    fun saveTableGroup(g: TableGroup) = upsert("table_group", g.id, "name" to g.name, "sort" to g.sort)
    /**
     * Both deletes share one transaction. The returned count comes from the group delete only, not
     * from the tables removed with it.
     */
    fun deleteTableGroup(id: Long): Int = tx {
        db.delete("dining_table", "group_id=?", arrayOf(id.toString()))       // meja ikut keluar dgn areanya
        delete("table_group", id)
    }

    /**
     * group_id may be null for a table that belongs to no area.
     */
    private fun table(c: Cur) = DiningTable(c.long("id"), c.longOrNull("group_id"),
        c.str("name"), c.int("seats"), c.int("sort"))
    /**
     * Without groupId, the list spans all areas, sorted by area sort, area id, table sort and
     * table id. COALESCE(g.sort, 999) places tables with no area after areas whose sort is below
     * 999. With groupId, only that area's tables are returned.
     */
    fun tables(groupId: Long? = null): List<DiningTable> = if (groupId == null)
        db.list("SELECT t.* FROM dining_table t LEFT JOIN table_group g ON g.id=t.group_id " +
                "ORDER BY COALESCE(g.sort, 999), g.id, t.sort, t.id") { table(it) }
    else db.list("SELECT * FROM dining_table WHERE group_id=? ORDER BY sort, id", groupId) { table(it) }
    fun saveTable(t: DiningTable) = upsert("dining_table", t.id, "group_id" to t.groupId,
        "name" to t.name, "seats" to t.seats, "sort" to t.sort)
    fun deleteTable(id: Long) = delete("dining_table", id)

    /** Kondisi tiap meja: order terbuka, pelayan, dan reservasi terdekat hari ini. */
    fun tableStates(groupId: Long?): List<TableState> {
        // Today's window, from local midnight to one millisecond before the next midnight, used to
        // keep only reservations due today.
        val (hf, hr) = dayRange(now())
        // One entry per open dine-in order, keyed by table_id, holding id, total, guests,
        // created_at and the count of lines still at status 0, in that order; TableState reads
        // them by index below. If two open orders share a table, toMap keeps the one that comes
        // last.
        val open = db.list(
            "SELECT o.id, o.table_id, o.total, o.guests, o.created_at, " +
            "(SELECT COUNT(*) FROM order_item i WHERE i.order_id=o.id AND i.status=0) AS unsent " +
            "FROM orders o WHERE o.status='OPEN' AND o.type='DINE_IN'") {
            it.long("table_id") to listOf(it.long("id"), it.long("total"), it.long("guests"),
                it.long("created_at"), it.long("unsent")) }.toMap()
        // Waiter names come from a second query over the same open dine-in orders, keyed the same
        // way.
        val waiters = db.list("SELECT table_id, waiter FROM orders WHERE status='OPEN' AND type='DINE_IN'") {
            it.getLong(0) to (it.getString(1) ?: "") }.toMap()
        // Earliest pending reservation (status 0) per table within today; reservations with no
        // table are left out.
        val resv = db.list(
            "SELECT table_id, MIN(at) FROM reservation WHERE status=0 AND at BETWEEN ? AND ? " +
            "AND table_id IS NOT NULL GROUP BY table_id", hf, hr
        ) { it.getLong(0) to it.getLong(1) }.toMap()
        // Tables come from tables(groupId), so the result keeps that ordering. A table with no
        // open order gets a null order id and time, zero total and guests, and no unsent flag.
        return tables(groupId).map { t ->
            val o = open[t.id]
            // Index 4 is the unsent count; any count above zero flags the table as having lines
            // not yet sent to the kitchen.
            TableState(t, o?.get(0), o?.get(1) ?: 0L, (o?.get(2) ?: 0L).toInt(), o?.get(3),
                (o?.get(4) ?: 0L) > 0, resv[t.id], waiters[t.id] ?: "")
        }
    }

    // ── Printer ──
    private fun printer(c: Cur) = Printer(c.long("id"), c.str("name"), c.str("kind"), c.str("conn"),
        c.str("address"), c.int("port"), c.int("width"), c.int("copies"),
        c.bool("open_drawer"), c.bool("active"), c.str("device"))
    /** Printer KHUSUS perangkat ini + yg GLOBAL (device kosong). */
    fun printersHere(): List<Printer> =
        printers().filter { it.device.isBlank() || it.device == deviceCode }

    // ---------------------------------------------------------------- printer
    // Printer bersifat per perangkat (device milik satu perangkat), tapi device
    // kosong = printer bersama yang dipakai semua perangkat.

    fun printers(): List<Printer> =
        db.list("SELECT * FROM printer ORDER BY id") { printer(it) }

    /**
     * A null id returns null without a query, so receiptPrinter can pass the optional setting
     * straight in.
     */
    fun printer(id: Long?): Printer? = id?.let {
        db.one("SELECT * FROM printer WHERE id=?", it) { c -> printer(c) }
    }

    /**
     * device is saved as given; an empty value makes the printer shared by every device, as
     * printersHere shows.
     */
    fun savePrinter(p: Printer): Long =
        upsert("printer", p.id,
            "name" to p.name, "kind" to p.kind, "conn" to p.conn,
            "address" to p.address, "port" to p.port, "width" to p.width,
            "copies" to p.copies, "open_drawer" to p.openDrawer,
            "active" to p.active, "device" to p.device)

    fun deletePrinter(id: Long) = delete("printer", id)

    /** Printer struk untuk perangkat ini — printer struk dari data perusahaan;
     *  bila kosong/tidak tersedia, pakai printer struk aktif manapun yang
     *  dipakai perangkat ini. */
    fun receiptPrinter(): Printer? =
        company().receiptPrinterId?.let { printer(it) }?.let { p ->
            if (p.active && (p.device.isBlank() || p.device == deviceCode)) p else null
        }
            ?: printersHere().firstOrNull { it.active && it.kind == PrinterKind.RECEIPT }

    // ---------------------------------------------------------------- katalog

    private fun Cur.category() = Category(
        long("id"), str("name"), str("color"), int("sort"),
        longOrNull("printer_id"), bool("active")
    )

    /**
     * The active filter is part of the SQL text. Rows are ordered by sort and then id, so equal
     * sort values keep a stable order.
     */
    fun categories(activeOnly: Boolean = false): List<Category> =
        db.list("SELECT * FROM category ${if (activeOnly) "WHERE active=1" else ""} ORDER BY sort, id") {
            it.category()
        }

    fun saveCategory(c: Category) = upsert("category", c.id,
        "name" to c.name, "color" to c.color, "sort" to c.sort,
        "printer_id" to c.printerId, "active" to c.active)

    /**
     * Items in the category are kept and set to no category before the category row is deleted;
     * both writes share one transaction.
     */
    fun deleteCategory(id: Long) = db.transaction {
        db.update("item", cv("category_id" to null), "category_id=?", arrayOf(id.toString()))
        delete("category", id)
    }

    /**
     * Parses the comma-separated id lists stored in modifier_groups and item_ids. Blank and
     * non-numeric pieces are skipped, so "3, ,x,7" gives [3, 7] and an empty string gives an empty
     * list.
     */
    private fun ids(s: String) = s.split(',').mapNotNull { it.trim().toLongOrNull() }

    /**
     * modifier_groups comes back through ids(), the inverse of the joinToString(",") in saveItem.
     */
    private fun Cur.item() = Item(
        long("id"), longOrNull("category_id"), str("name"),
        long("price"), long("price_takeaway"), long("price_delivery"), long("cost"),
        str("barcode"), bool("active"), int("sort"),
        ids(str("modifier_groups")), bool("ask_price"), bool("discountable"),
        longOrNull("printer_id"), bool("sold_out")
    )

    /**
     * Builds the WHERE parts and their bound arguments side by side, so each ? lines up with its
     * value; the filters combine with AND.
     */
    fun items(categoryId: Long? = null, activeOnly: Boolean = false, query: String = ""): List<Item> {
        val where = mutableListOf<String>(); val args = mutableListOf<Any?>()
        if (categoryId != null) { where += "category_id=?"; args += categoryId }
        if (activeOnly) where += "active=1"
        // The text matches anywhere in the name, but a barcode must match in full. Example: "Kopi"
        // finds "Es Kopi Susu" by name, while a partial barcode finds nothing.
        if (query.isNotBlank()) { where += "(name LIKE ? OR barcode=?)"; args += "%$query%"; args += query }
        // With no filters set, the query has no WHERE clause at all.
        val w = if (where.isEmpty()) "" else "WHERE " + where.joinToString(" AND ")
        return db.list("SELECT * FROM item $w ORDER BY sort, name", *args.toTypedArray()) { it.item() }
    }

    fun item(id: Long): Item? = db.one("SELECT * FROM item WHERE id=?", id) { it.item() }

    /**
     * modifierGroups is flattened to a comma list such as "2,5", which item() splits back with
     * ids().
     */
    fun saveItem(i: Item): Long = upsert("item", i.id,
        "category_id" to i.categoryId, "name" to i.name,
        "price" to i.price, "price_takeaway" to i.priceTakeaway,
        "price_delivery" to i.priceDelivery, "cost" to i.cost,
        "barcode" to i.barcode, "active" to i.active, "sort" to i.sort,
        "modifier_groups" to i.modifierGroups.joinToString(","),
        "ask_price" to i.askPrice, "discountable" to i.discountable,
        "printer_id" to i.printerId, "sold_out" to i.soldOut)

    /** Tandai habis/tidak. */
    fun setSoldOut(id: Long, soldOut: Boolean) {
        // Writes only the sold_out flag and leaves the rest of the item as stored.
        db.update("item", cv("sold_out" to soldOut), "id=?", arrayOf(id.toString()))
    }

    /**
     * The item's recipe lines are removed first, in the same transaction as the item itself.
     */
    fun deleteItem(id: Long) = db.transaction {
        db.delete("recipe", "item_id=?", arrayOf(id.toString()))
        delete("item", id)
    }

    // ------------------------------------------------------------ modifier

    fun modifierGroups(): List<ModifierGroup> =
        db.list("SELECT * FROM modifier_group ORDER BY sort, id") {
            ModifierGroup(it.long("id"), it.str("name"), it.int("min_sel"), it.int("max_sel"), it.int("sort"))
        }

    fun saveModifierGroup(g: ModifierGroup) = upsert("modifier_group", g.id,
        "name" to g.name, "min_sel" to g.minSel, "max_sel" to g.maxSel, "sort" to g.sort)

    /**
     * The group's modifiers are deleted first and then the group, both in one transaction.
     */
    fun deleteModifierGroup(id: Long) = db.transaction {
        db.delete("modifier", "group_id=?", arrayOf(id.toString()))
        delete("modifier_group", id)
    }

    fun modifiers(groupId: Long): List<Modifier> =
        db.list("SELECT * FROM modifier WHERE group_id=? ORDER BY sort, id", groupId) {
            Modifier(it.long("id"), it.long("group_id"), it.str("name"), it.long("price"), it.int("sort"))
        }

    fun saveModifier(m: Modifier) = upsert("modifier", m.id,
        "group_id" to m.groupId, "name" to m.name, "price" to m.price, "sort" to m.sort)

    /**
     * Drops the modifier's recipe lines with it, so deductStock finds no usage for the modifier
     * afterwards.
     */
    fun deleteModifier(id: Long) = db.transaction {
        db.delete("recipe", "modifier_id=?", arrayOf(id.toString()))
        delete("modifier", id)
    }

    // ---------------------------------------------------------- catatan cepat

    fun notes(kind: String): List<QuickNote> =
        db.list("SELECT * FROM quick_note WHERE kind=? ORDER BY id", kind) {
            QuickNote(it.long("id"), it.str("kind"), it.str("text"))
        }

    /**
     * kind splits notes into separate lists, each read back by notes(kind).
     */
    fun saveNote(n: QuickNote) = upsert("quick_note", n.id, "kind" to n.kind, "text" to n.text)
    fun deleteNote(id: Long) = delete("quick_note", id)

    // ------------------------------------------------------------- pembayaran

    private fun Cur.method() = PaymentMethod(
        long("id"), str("name"), int("type"), bool("open_drawer"), bool("active"), int("sort")
    )

    fun paymentMethods(activeOnly: Boolean = false): List<PaymentMethod> =
        db.list("SELECT * FROM payment_method ${if (activeOnly) "WHERE active=1" else ""} ORDER BY sort, id") {
            it.method()
        }

    /**
     * type is copied into each payment's method_type in pay and compared with PayType there and in
     * voidOrder; type 0 is what shiftSummary counts as cash.
     */
    fun savePaymentMethod(m: PaymentMethod) = upsert("payment_method", m.id,
        "name" to m.name, "type" to m.type, "open_drawer" to m.openDrawer,
        "active" to m.active, "sort" to m.sort)

    fun deletePaymentMethod(id: Long) = delete("payment_method", id)

    // -------------------------------------------------------------- diskon

    private fun Cur.discount() = Discount(
        long("id"), str("name"), int("kind"), long("value"), int("scope"),
        bool("auto"), str("days"), str("start_time"), str("end_time"),
        ids(str("item_ids")), bool("active")
    )


    // ---- Discounts ------------------------------------------------------------

    fun discounts(): List<Discount> {
        // Every discount is loaded, active or not, and activeItemPromo filters them in memory.
        val c = Cur(db.query("SELECT * FROM discount ORDER BY id", arrayOf<Any?>()))
        val out = ArrayList<Discount>(c.count)
        while (c.moveToNext()) out.add(c.discount())
        return out
    }

    /**
     * itemIds is stored as a comma list parsed back by ids(). days is stored as given and matched
     * by activeItemPromo as text.
     */
    fun saveDiscount(d: Discount) = upsert(
        "discount", d.id,
        "name" to d.name, "kind" to d.kind, "value" to d.value, "scope" to d.scope,
        "auto" to d.auto, "days" to d.days, "start_time" to d.startTime,
        "end_time" to d.endTime, "item_ids" to d.itemIds.joinToString(","),
        "active" to d.active,
    )

    fun deleteDiscount(id: Long) = delete("discount", id)

    /** Highest-value active automatic item promo for [itemId] at [at], or null. */
    fun activeItemPromo(itemId: Long, at: Long = now()): Discount? {
        // With promos switched off, no discount is looked up at all.
        if (!promoEnabled) return null
        // Uses the default time zone, so day and time are local. Example for the day mapping
        // below: Sunday is 1 and (1+5)%7+1 = 7; Monday is 2 and (2+5)%7+1 = 1.
        val c = Calendar.getInstance().apply { timeInMillis = at }
        // Calendar DAY_OF_WEEK is 1=Sun..7=Sat; stored days use 1=Mon..7=Sun.
        val dow = ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1).toString()
        // Zero-padded 24-hour time such as "09:05", so plain string comparison against stored
        // "HH:mm" bounds gives the correct order.
        val hhMm = "%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
        // A promo matches only when it is active, automatic, item-scoped (scope 1), lists this
        // item, contains today's digit in days and falls inside the time window. The start bound
        // is inclusive, the end exclusive, and a blank bound is open. days is searched as text, so
        // "12345" means Monday to Friday. Among the matches, the largest value wins, compared as a
        // raw number whatever its kind.
        return discounts().filter { d ->
            d.active && d.auto && d.scope == 1 && itemId in d.itemIds &&
                d.days.contains(dow) &&
                (d.startTime.isBlank() || hhMm >= d.startTime) &&
                (d.endTime.isBlank() || hhMm < d.endTime)
        }.maxByOrNull { it.value }
    }

    /** Line-level discount amount from the active automatic item promo. */
    private fun promoAmount(itemId: Long?, unit: Long, qty: Int): Long {
        // Lines with no catalog item get no promo.
        if (itemId == null) return 0L
        val d = activeItemPromo(itemId) ?: return 0L
        val gross = unit * qty
        // Kind 0 is a percent of gross, rounded to the nearest unit. Any other kind is a fixed
        // amount per unit, capped at gross. Example: unit 15000 and qty 2 give gross 30000; 10% is
        // 3000, an amount of 2000 is 4000, and an amount of 20000 is capped at 30000.
        return if (d.kind == 0) (gross * d.value / 100.0).roundToLong()
        else (d.value * qty).coerceAtMost(gross) // nominal = per unit
    }

    // ---- Member types ----------------------------------------------------------

    fun memberTypes(): List<MemberType> {
        // Loads every member type in id order; memberType(id) searches this list instead of
        // querying by id.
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
     * A null id, as for a customer without membership, returns null with no query. Otherwise every
     * type is loaded and the matching id is picked.
     */
    fun memberType(id: Long?): MemberType? = id?.let { mid -> memberTypes().firstOrNull { it.id == mid } }

    fun saveMemberType(m: MemberType) = upsert(
        "member_type", m.id,
        "name" to m.name, "discount_pct" to m.discountPct,
        "earn_per" to m.earnPer, "point_value" to m.pointValue,
    )

    /**
     * The customer update runs first, in the same transaction; the returned count comes from the
     * member_type delete.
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

    /**
     * An empty query gives the pattern "%%", which matches any non-null name or phone, so the call
     * lists customers in name order up to the 300-row cap.
     */
    fun customers(query: String = "", membersOnly: Boolean = false): List<Customer> {
        val where = buildString {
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

    /**
     * A null id returns null without a query; otherwise the first row for that id, or null when
     * there is none.
     */
    fun customer(id: Long?): Customer? = id?.let {
        val c = Cur(db.query("SELECT * FROM customer WHERE id=?", arrayOf<Any?>(it)))
        val out = ArrayList<Customer>(c.count)
        while (c.moveToNext()) out.add(customer(c))
        out.firstOrNull()
    }

    /** Exact match on the digits of the phone number; needs at least 6 digits. */
    fun customerByPhone(phone: String): Customer? {
        // Only digits are kept: "+62 812-3456" becomes "628123456".
        val digits = phone.filter { it.isDigit() }
        // Fewer than six digits returns null without querying.
        if (digits.length < 6) return null
        // Stored phones may hold separators ("0812-3456-7890"), so every customer's digits are
        // compared, and only an exactly equal digit string counts.
        return db.list("SELECT * FROM customer ORDER BY name") { customer(it) }.firstOrNull { it.phone.filter(Char::isDigit) == digits }
    }

    /**
     * A new customer gets created_at stamped here. Later saves go through upsert and write only
     * the editable fields, so points, deposit, total_spent and visits are not written from the
     * Customer object on either path.
     */
    fun saveCustomer(c: Customer): Long {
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
        // Newest entries first, capped at 200 rows.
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
        // Any kind other than "DEPOSIT" changes points; callers pass "POIN" for those.
        val col = if (kind == "DEPOSIT") "deposit" else "points"
        // Adds the delta in SQL, so the change applies to the stored value rather than to one read
        // earlier. Only the column name is spliced in, and it is one of two fixed names.
        db.exec("UPDATE customer SET $col = $col + ? WHERE id=?", arrayOf(delta, customerId))
        // The balance is read back after the update so the log row records the result. Example: a
        // deposit of 50000 with delta -20000 logs a balance of 30000.
        val balance = db.scalarLong("SELECT $col FROM customer WHERE id=?", customerId)
        db.insert("member_log", cv(
            "customer_id" to customerId, "kind" to kind, "amount" to delta,
            "balance" to balance, "ref" to ref, "at" to now(), "staff" to staff,
        ))
    }

    /**
     * Credits the deposit and, for a cash top-up, books an IN cash move on the open shift in the
     * same transaction, so the drawer's expected cash includes it. With no open shift, the deposit
     * is still credited but no cash move is written.
     */
    fun topUpDeposit(customerId: Long, amount: Long, methodName: String, cash: Boolean, staff: String) {
        db.transaction {
            memberChange(customerId, "DEPOSIT", amount, "Top up · $methodName", staff)
            if (cash) {
                currentShift()?.let { addCashMoveRaw(it.id, "IN", amount, "Top up deposit member", staff) }
            }
        }
    }

    /**
     * delta is signed: positive adds points and negative removes them.
     */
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


    /**
     * Reads the JSON written by modsJson, where keys "id", "n" and "p" hold id, name and price.
     * Blank text gives no mods, and a parse error also yields an empty list instead of failing the
     * row.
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
     * Writes mods as a JSON array of objects such as [{"id":4,"n":"Extra shot","p":5000}];
     * parseMods reads the same keys back.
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

    /**
     * Returns null for an unknown id; several callers use that to end their transaction early.
     */
    fun order(id: Long): Order? {
        val c = Cur(db.query("SELECT * FROM orders WHERE id=?", arrayOf<Any?>(id)))
        val out = ArrayList<Order>(c.count)
        while (c.moveToNext()) out.add(order(c))
        return out.firstOrNull()
    }

    /**
     * Includes void lines; recalc and deductStock filter them out themselves.
     */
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

    /**
     * type narrows the list to one order type by its enum name. null lists every open order,
     * oldest first.
     */
    fun openOrders(type: OrderType? = null): List<Order> {
        val sql = if (type == null) "SELECT * FROM orders WHERE status='OPEN' ORDER BY created_at"
        else "SELECT * FROM orders WHERE status='OPEN' AND type=? ORDER BY created_at"
        val args: Array<Any?> = if (type == null) emptyArray() else arrayOf(type.name)
        val c = Cur(db.query(sql, args))
        val out = ArrayList<Order>(c.count)
        while (c.moveToNext()) out.add(order(c))
        return out
    }

    /**
     * If more than one open dine-in order points at the table, the first row returned is used.
     */
    fun openOrderForTable(tableId: Long): Order? {
        val c = Cur(db.query("SELECT * FROM orders WHERE status='OPEN' AND type='DINE_IN' AND table_id=?",
            arrayOf<Any?>(tableId)))
        val out = ArrayList<Order>(c.count)
        while (c.moveToNext()) out.add(order(c))
        return out.firstOrNull()
    }

    /**
     * Numbers restart each day: the count of orders created since local midnight, whatever their
     * status, plus one, padded to three digits after a yyMMdd date. Example: the fifth order of
     * the day ends in "-005".
     */
    private fun nextNumber(): String {
        val (day, _) = dayRange(now())
        val n = db.scalarLong("SELECT COUNT(*) FROM orders WHERE created_at>=?", day) + 1
        val datePart = SimpleDateFormat("yyMMdd", Locale.US).format(Date())
        return "$datePart-${n.toString().padStart(3, '0')}"
    }

    /**
     * Copies the current service rate, tax rate, tax-included flag and delivery fee into the order
     * row, so a later settings change leaves an open order alone; recalc reads these stored
     * values. The staff name is stored as the waiter.
     */
    fun createOrder(type: OrderType, table: DiningTable?, guests: Int, staff: String,
                    tabName: String = "", customer: Customer? = null): Long {
        val co = company()
        // With serviceDineInOnly set, only dine-in and tab orders carry the service rate
        val svc = if (co.serviceDineInOnly && type != OrderType.DINE_IN && type != OrderType.TAB) 0.0 else co.serviceRate
        // Delivery fee only applies to delivery orders
        val df = if (type == OrderType.DELIVERY) co.deliveryFee else 0L
        val id = db.insert("orders", cv(
            "number" to nextNumber(), "type" to type.name, "table_id" to table?.id, "table_name" to (table?.name ?: ""),
            "guests" to guests, "tab_name" to tabName, "status" to OrderStatus.OPEN, "waiter" to staff,
            "created_at" to now(), "service_rate" to svc, "tax_rate" to co.taxRate,
            "tax_included" to co.taxIncluded, "delivery_fee" to df,
        ))
        // Linking a customer goes through setCustomer after the insert, which can apply a member
        // discount and recalculates the order.
        if (customer != null) setCustomer(id, customer)
        return id
    }

    /** Add an item block to an order. An open line with the same item, mods, note and price merges by qty. */
    fun addItem(orderId: Long, item: Item, mods: List<ChosenMod>, qty: Int, note: String, priceOverride: Long?, staff: String) {
        // A missing order ends the transaction with no change.
        db.transaction {
            val order = order(orderId) ?: return@transaction
            // A priceOverride, when given, is used instead of the item's price for this order
            // type.
            val unit = priceOverride ?: item.priceFor(order.type)
            // Per-unit sum of the chosen modifier prices; it is added to unit to form the promo
            // base.
            val modTotal = mods.sumOf { it.price }
            // The category name is copied onto the line, so the category report keeps the name as
            // it was at sale time. An item without a category gets "".
            val cat = item.categoryId?.let { cid ->
                val c = Cur(db.query("SELECT name FROM category WHERE id=?", arrayOf<Any?>(cid)))
                val names = ArrayList<String?>(c.count)
                while (c.moveToNext()) names.add(c.getString(0))
                names.firstOrNull()
            } ?: ""
            // The item's own printer wins; otherwise the category's printer, which may itself be
            // null.
            val pId = item.printerId ?: item.categoryId?.let { cid ->
                val c = Cur(db.query("SELECT printer_id FROM category WHERE id=?", arrayOf<Any?>(cid)))
                val ids = ArrayList<Long?>(c.count)
                while (c.moveToNext()) ids.add(if (c.isNull(0)) null else c.getLong(0))
                ids.firstOrNull()
            }
            // Merging happens only while a line is still NEW and its item, mods, note and unit
            // price are all equal. Adding the same coffee twice therefore gives one line of qty 2.
            val existing = orderItems(orderId).firstOrNull {
                it.status == ItemStatus.NEW && it.itemId == item.id && it.mods == mods && it.note == note && it.price == unit
            }
            if (existing != null) {
                val newQty = existing.qty + qty
                // The promo discount is recomputed on the new total qty and replaces disc_amt, so
                // a manual line discount set earlier is overwritten. Example: unit 20000 plus mods
                // 5000, qty 1+1, with a 10% promo gives 5000.
                db.update("order_item", cv("qty" to newQty, "disc_amt" to promoAmount(item.id, unit + modTotal, newQty)), "id=?", arrayOf(existing.id.toString()))
            } else {
                // A new line starts at status NEW, with its promo discount already in disc_amt and
                // the item's current cost copied in.
                db.insert("order_item", cv(
                    "order_id" to orderId, "item_id" to item.id, "name" to item.name, "category" to cat,
                    "price" to unit, "cost" to item.cost, "qty" to qty, "mods" to modsJson(mods), "mod_total" to modTotal,
                    "note" to note, "discountable" to item.discountable,
                    "disc_amt" to promoAmount(item.id, unit + modTotal, qty),
                    "status" to ItemStatus.NEW, "printer_id" to pId, "staff" to staff, "created_at" to now(),
                ))
            }
            // Runs in the same transaction, so the order totals change together with the line.
            recalc(orderId)
        }
    }

    /** Quantity edit: <=0 removes the line. */
    fun setItemQty(orderItemId: Long, qty: Int) {
        db.transaction {
            val c = Cur(db.query("SELECT * FROM order_item WHERE id=?", arrayOf<Any?>(orderItemId)))
            val found = ArrayList<OrderItem>(c.count)
            while (c.moveToNext()) found.add(orderItem(c))
            // An unknown line id leaves everything unchanged.
            val oi = found.firstOrNull() ?: return@transaction
            // Zero or negative qty deletes the line, whatever its status. Otherwise the promo
            // discount is recomputed for the new qty and replaces any manual line discount.
            if (qty <= 0) db.delete("order_item", "id=?", arrayOf(orderItemId.toString()))
            else db.update("order_item", cv("qty" to qty, "disc_amt" to promoAmount(oi.itemId, oi.price + oi.modTotal, qty)), "id=?", arrayOf(orderItemId.toString()))
            recalc(oi.orderId)
        }
    }


    /** Set catatan per item pesanan. */
    fun setItemNote(orderItemId: Long, note: String) {
        // Changes only the note, so no recalc is needed. A NEW line with a changed note no longer
        // merges with additions that carry the old note.
        db.update("order_item", cv("note" to note), "id=?", arrayOf(orderItemId.toString()))
    }

    /** Diskon untuk satu item: 0 = PERCENT (% dari gross), 1 = AMOUNT (nominal). */
    fun setItemDiscount(orderItemId: Long, kind: Int, value: Long) = db.transaction {
        val c = Cur(db.query("SELECT * FROM order_item WHERE id=?", arrayOf<Any?>(orderItemId)))
        val found = ArrayList<OrderItem>(c.count)
        while (c.moveToNext()) found.add(orderItem(c))
        val oi = found.firstOrNull() ?: return@transaction
        // Gross includes modifiers: (price + modTotal) × qty.
        val gross = (oi.price + oi.modTotal) * oi.qty
        // A percent is clamped to 0..100 and rounded; an amount is clamped to 0..gross. Example:
        // gross 50000 at 15% gives 7500, and an amount of 60000 is cut to 50000.
        val disc = if (kind == 0) (gross * value.coerceIn(0, 100) / 100.0).roundToLong()
                   else value.coerceIn(0, gross)
        db.update("order_item", cv("disc_amt" to disc), "id=?", arrayOf(orderItemId.toString()))
        recalc(oi.orderId)
        // Ends with Unit so the lambda's result type matches the bare return@transaction above.
        Unit
    }

    /** Hapus item/batal (void) dari pesanan. */
    fun removeItem(orderItemId: Long, reason: String, staff: String) = db.transaction {
        val c = Cur(db.query("SELECT * FROM order_item WHERE id=?", arrayOf<Any?>(orderItemId)))
        val found = ArrayList<OrderItem>(c.count)
        while (c.moveToNext()) found.add(orderItem(c))
        val oi = found.firstOrNull() ?: return@transaction
        // Keeping sent lines as void rows lets report() list them under void items with their
        // reason.
        if (oi.status == ItemStatus.NEW) {
            // status 0: baris dihapus; selain itu ditandai void (status 9)
            db.delete("order_item", "id=?", arrayOf(orderItemId.toString()))
        } else {
            // void_reason holds the reason and the staff name joined by " · ".
            db.update(
                "order_item",
                cv("status" to ItemStatus.VOID, "void_reason" to "$reason · $staff"),
                "id=?", arrayOf(orderItemId.toString())
            )
        }
        // recalc leaves VOID lines out, so the totals drop either way.
        recalc(oi.orderId)
        Unit
    }

    /** Set/hapus diskon level pesanan. kind: 0 = PERCENT, 1 = AMOUNT. */
    fun setOrderDiscount(orderId: Long, name: String, kind: Int, value: Long) = db.transaction {
        // Only the discount definition is stored here; recalc works out the amount in disc_amt.
        // setCustomer reads a disc_value of 0 as "no order discount yet".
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
        // Passing null unlinks the customer and blanks the stored name and phone.
        val o = order(orderId) ?: return@transaction
        // Only delivery orders take the customer's address; other types keep the address they
        // already have.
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
        // A member discount applies only while the order has no discount value, so a manual
        // discount is never replaced. After a member discount is set, switching or unlinking the
        // customer keeps it.
        if (mt != null && mt.discountPct > 0 && o.discValue == 0L) {
            // Named "Member " plus the type name, kind 0 (percent), with the type's discount_pct
            // as value.
            setOrderDiscount(orderId, "Member ${mt.name}", 0, mt.discountPct.toLong())
        }
        recalc(orderId)
        Unit
    }

    /**
     * Null arguments are left alone and only non-null ones are written, so updateOrderInfo(id,
     * note = "x") changes just the note. No field can be set to null this way, though an empty
     * string can be written.
     */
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
        // With no fields given, nothing is written. Only a delivery-fee change enters the totals,
        // so only that triggers recalc.
        if (v.size > 0) {
            db.update("orders", v, "id=?", arrayOf(orderId.toString()))
            if (deliveryFee != null) recalc(orderId)
        }
        Unit
    }

    /** Hapus pesanan kosong (belum ada item). */
    fun discardIfEmpty(orderId: Long) {
        // Counts every line, void ones included, so an order holding only voided lines is kept.
        // The delete also requires status OPEN, so paid or voided orders are never removed here.
        val itemCount = db.scalarLong("SELECT COUNT(*) FROM order_item WHERE order_id=?", orderId)
        if (itemCount == 0L) db.delete("orders", "id=? AND status='OPEN'", arrayOf(orderId.toString()))
    }

    /**
     * Pindah meja.
     * Update table_name/table_id.
     */
    fun moveTable(orderId: Long, table: DiningTable) {
        // Only table_id and table_name change; type, rates and lines stay as they are.
        db.update(
            "orders",
            cv("table_id" to table.id, "table_name" to table.name),
            "id=?", arrayOf(orderId.toString())
        )
    }

    /** Gabung pesanan: pindahkan semua item [fromId] ke [intoId], batalkan [fromId]. */
    fun mergeOrders(fromId: Long, intoId: Long) = db.transaction {
        // Every line of fromId moves, whatever its status. Guests are added together, and fromId
        // is voided with a reason starting "Digabung ke", which report() leaves out of its void
        // count and amount.
        val from = order(fromId) ?: return@transaction
        db.update("order_item", cv("order_id" to intoId), "order_id=?", arrayOf(fromId.toString()))
        val into = order(intoId) ?: return@transaction
        db.update("orders", cv("guests" to into.guests + from.guests), "id=?", arrayOf(intoId.toString()))
        db.update("orders", cv("status" to OrderStatus.VOID, "void_reason" to "Digabung ke ${into.number}"), "id=?", arrayOf(fromId.toString()))
        recalc(intoId)
        Unit
    }

    /**
     * Split sebagian: pindahkan [moves] (orderItemId → qty) ke pesanan baru.
     * Qty parsial dipisah jadi baris baru. Mengembalikan id pesanan baru.
     */
    fun splitOrder(orderId: Long, moves: Map<Long, Int>, staff: String): Long = db.transaction {
        // The source order must exist: an unknown id throws at the !!. The new order copies type,
        // table, tab name and rates, starts with one guest, and notes its source number.
        val o = order(orderId)!!
        val newId = db.insert("orders", cv(
            "number" to nextNumber(), "type" to o.type.name, "table_id" to o.tableId, "table_name" to o.tableName,
            "guests" to 1, "tab_name" to o.tabName, "status" to OrderStatus.OPEN, "waiter" to staff,
            "created_at" to now(), "service_rate" to o.serviceRate, "tax_rate" to o.taxRate, "tax_included" to o.taxIncluded,
            "note" to "Split dari ${o.number}"
        ))
        // Each entry maps a line id to the qty to move; unknown ids and a qty of 0 or less are
        // skipped.
        moves.forEach { (oiId, qty) ->
            val c = Cur(db.query("SELECT * FROM order_item WHERE id=?", arrayOf<Any?>(oiId)))
            val found = ArrayList<OrderItem>(c.count)
            while (c.moveToNext()) found.add(orderItem(c))
            val oi = found.firstOrNull() ?: return@forEach
            if (qty <= 0) return@forEach
            // Moving the full qty or more reassigns the whole line, discount included.
            if (qty >= oi.qty) {
                db.update("order_item", cv("order_id" to newId), "id=?", arrayOf(oiId.toString()))
            } else {
                // pecah: kurangi baris asal, buat baris baru untuk porsi yang dipindah
                val perUnitDisc = oi.discAmt / oi.qty
                // The discount is split per whole unit by integer division, and the source keeps
                // the remainder. Example: qty 3 with discount 1000, moving 1, gives a per-unit
                // 333; the new line gets 333 and the source keeps 667.
                db.update("order_item", cv("qty" to oi.qty - qty, "disc_amt" to (oi.discAmt - perUnitDisc * qty)),
                    "id=?", arrayOf(oiId.toString()))
                // The copy keeps the source's status, staff and created_at, so a sent portion
                // stays in the kitchen queue at its original time.
                db.insert("order_item", cv(
                    "order_id" to newId, "item_id" to oi.itemId, "name" to oi.name, "category" to oi.category,
                    "price" to oi.price, "cost" to oi.cost, "qty" to qty, "mods" to modsJson(oi.mods),
                    "mod_total" to oi.modTotal, "note" to oi.note, "disc_amt" to perUnitDisc * qty,
                    "discountable" to oi.discountable, "status" to oi.status, "printer_id" to oi.printerId,
                    "staff" to oi.staff, "created_at" to oi.createdAt
                ))
            }
        }
        // Both orders are recalculated to match the moved lines, and the new order id is returned.
        recalc(orderId)
        recalc(newId)
        newId
    }

    // ─────────────────── Hitung ulang total ──────────────────────────

    /** Hitung ulang subtotal/diskon/layanan/pajak/pembulatan/total dari item. */
    fun recalc(orderId: Long) {
        // A missing order makes this a no-op.
        val o = order(orderId) ?: return
        // Rounding settings are read live from company(), while the service and tax rates come
        // from the order row as stored at creation.
        val co = company()
        // Void lines are excluded from both the totals and the cost.
        val items = orderItems(orderId).filter { it.status != ItemStatus.VOID }
        // Each line passes its lineTotal and discountable flag, and the order-level discount is
        // applied inside Calc from discKind and discValue.
        val r = Calc.compute(
            CalcInput(
                lines = items.map { CalcLine(it.lineTotal, it.discountable) },
                discKind = o.discKind, discValue = o.discValue,
                serviceRate = o.serviceRate, taxRate = o.taxRate, taxIncluded = o.taxIncluded,
                deliveryFee = o.deliveryFee,
                roundingUnit = co.roundingUnit, roundingMode = co.roundingMode
            )
        )
        // Cost sums unit cost × qty over non-void lines; modifiers add nothing to it.
        val cost = items.sumOf { it.cost * it.qty }
        db.update(
            "orders", cv(
                "subtotal" to r.subtotal, "disc_amt" to r.discAmt, "service_amt" to r.serviceAmt,
                "tax_amt" to r.taxAmt, "rounding" to r.rounding, "total" to r.total,
                "cost" to cost
            ), "id=?", arrayOf(orderId.toString())
        )
    }


    // ===== Pembayaran =====

    fun sendToKitchen(orderId: Long): List<OrderItem> = db.transaction {
        // Item baru (status 0) ditandai terkirim ke dapur (status 1).
        val fresh = orderItems(orderId).filter { it.status == ItemStatus.NEW }
        // One update moves every NEW line of the order to SENT. The returned list holds the lines
        // as read before that update, so they still show NEW.
        if (fresh.isNotEmpty()) db.update("order_item", cv("status" to ItemStatus.SENT), "order_id=? AND status=?", arrayOf(orderId.toString(), ItemStatus.NEW.toString()))
        fresh
    }

    /**
     * In one transaction: refresh totals, write one payment row per tender, charge member deposit
     * and points, mark unsent lines SENT, award loyalty points, deduct recipe stock, and stamp the
     * order PAID with its shift. paid records the sum of tender amounts as given.
     */
    fun pay(orderId: Long, tenders: List<Tender>, cashier: String): Order = db.transaction {
        // Runs recalc first so the order read next carries current totals.
        recalc(orderId)
        val o = order(orderId)!!
        // Payments and the order are tagged with the open shift, or with null when none is open.
        val shift = currentShift()
        val t = now()
        val paidTotal = tenders.sumOf { it.amount }
        val tenderedTotal = tenders.sumOf { it.tendered }
        // Change is tendered minus amount, never below zero. Example: amount 47000 with 50000
        // tendered gives 3000; tendering less than the amount gives 0.
        val change = (tenderedTotal - paidTotal).coerceAtLeast(0L)
        for (td in tenders) {
            db.insert("payment", cv("order_id" to orderId, "method_id" to td.method.id,
                "method_name" to td.method.name, "method_type" to td.method.type,
                "amount" to td.amount, "tendered" to td.tendered,
                "change_amt" to (td.tendered - td.amount).coerceAtLeast(0L),
                "at" to t, "cashier" to cashier, "shift_id" to shift?.id))
            // Bayar dari saldo deposit/poin member.
            if (o.customerId != null) {
                // The member type is looked up for each tender to get the point value.
                val mt = memberType(customer(o.customerId)?.memberTypeId)
                when (td.method.type) {
                    // A deposit tender subtracts its amount from the customer's deposit.
                    PayType.DEPOSIT -> memberChange(o.customerId, "DEPOSIT", -td.amount, "Bayar ${o.number}", cashier)
                    PayType.POINTS -> {
                        val pv = (mt?.pointValue ?: 100).coerceAtLeast(1)
                        // Points spent round up: ceil(amount / pointValue), with a default point
                        // value of 100 and a floor of 1. Example: 2550 paid at point value 100
                        // takes (2550+99)/100 = 26 points.
                        memberChange(o.customerId, "POIN", -((td.amount + pv - 1) / pv), "Tukar poin ${o.number}", cashier)
                    }
                }
            }
        }
        // Lines still NEW are marked SENT at payment, just as sendToKitchen does, so they show up
        // in the kitchen queue.
        db.update("order_item", cv("status" to ItemStatus.SENT), "order_id=? AND status=?", arrayOf(orderId.toString(), ItemStatus.NEW.toString()))
        // Poin loyalti dari belanja (kecuali porsi yang dibayar pakai poin).
        var earned = 0L
        if (o.customerId != null) {
            val mt = memberType(customer(o.customerId)?.memberTypeId)
            if (mt != null && mt.earnPer > 0) {
                val pointedPaid = tenders.filter { it.method.type == PayType.POINTS }.sumOf { it.amount }
                // Earned points use integer division on the part not paid with points. Example:
                // paid 125000 with 20000 in points and earnPer 10000 gives 105000 / 10000 = 10
                // points.
                earned = (paidTotal - pointedPaid) / mt.earnPer
                // Only a positive result writes a log row.
                if (earned > 0) memberChange(o.customerId, "POIN", earned, "Belanja ${o.number}", cashier)
            }
            // total_spent grows by the full paid amount, points portion included, and visits grows
            // by one.
            db.exec("UPDATE customer SET total_spent = total_spent + ?, visits = visits + 1 WHERE id=?",
                arrayOf(paidTotal, o.customerId))
        }
        // A sign of -1 turns recipe usage into negative stock moves of kind JUAL.
        deductStock(orderId, o.number, -1.0, cashier)
        // points_earned is stored so voidOrder can take exactly those points back.
        db.update("orders", cv("status" to OrderStatus.PAID, "paid_at" to t, "paid" to paidTotal, "change_amt" to change,
            "cashier" to cashier, "shift_id" to shift?.id, "points_earned" to earned),
            "id=?", arrayOf(orderId.toString()))
        // Returns the order read again after the update, so it reflects the PAID status and
        // amounts.
        order(orderId)!!
    }

    // ===== Void / refund =====
    fun voidOrder(orderId: Long, reason: String, staff: String) {
        db.transaction {
            // Unknown ids do nothing.
            val o = order(orderId) ?: return@transaction
            // Only a paid order is reversed: stock comes back, member effects are undone, cash
            // goes back out of the open shift's drawer, and refund_amt is set to the order total.
            // An order that is not paid is just marked VOID.
            if (o.status == OrderStatus.PAID) {
                val pays = payments(orderId)
                // A sign of +1 writes REFUND moves equal to what pay deducted, as long as the
                // lines and recipes are unchanged since.
                deductStock(orderId, o.number, +1.0, staff)
                // Pembatalan bon membalik dampak member: deposit kembali,
                // poin dikembalikan, poin dari belanja ditarik.
                if (o.customerId != null) {
                    for (p in pays) when (p.methodType) {
                        PayType.CASH -> Unit   // tunai ikut arus kas keluar di bawah
                        PayType.DEPOSIT -> memberChange(o.customerId, "DEPOSIT", p.amount, "Refund ${o.number}", staff)
                        PayType.POINTS -> {
                            val pv = (memberType(customer(o.customerId)?.memberTypeId)?.pointValue ?: 100).coerceAtLeast(1)
                            // Points are returned with the same round-up formula pay used, based
                            // on the customer's current member type.
                            memberChange(o.customerId, "POIN", (p.amount + pv - 1) / pv, "Refund ${o.number}", staff)
                        }
                    }
                    // Points earned on the sale are removed using the points_earned value pay
                    // stored.
                    if (o.pointsEarned > 0) memberChange(o.customerId, "POIN", -o.pointsEarned, "Batal poin ${o.number}", staff)
                    // MAX(0, …) keeps total_spent and visits from dropping below zero.
                    db.exec("UPDATE customer SET total_spent = MAX(0, total_spent - ?), visits = MAX(0, visits - 1) WHERE id=?",
                        arrayOf(o.paid, o.customerId))
                }
                // Only cash payments go back out of the drawer. Deposit and points were refunded
                // to the member above, and other methods get no money movement here.
                val cashBack = pays.filter { it.methodType == PayType.CASH }.sumOf { it.amount }
                // With no open shift, no OUT move is written.
                if (cashBack > 0) currentShift()?.let { addCashMoveRaw(it.id, "OUT", cashBack, "Refund ${o.number}", staff) }
                db.update("orders", cv("status" to OrderStatus.VOID, "refund_amt" to o.total, "void_reason" to reason,
                    "voided_by" to staff), "id=?", arrayOf(orderId.toString()))
            } else {
                db.update("orders", cv("status" to OrderStatus.VOID, "void_reason" to reason, "voided_by" to staff),
                    "id=?", arrayOf(orderId.toString()))
            }
        }
    }

    /**
     * Lists every order that is not open, paid or void, dated by paid_at or by created_at when
     * unpaid, newest first, capped at 500. The query text matches number, customer name or table
     * name anywhere.
     */
    fun receipts(from: Long, to: Long, query: String = ""): List<Order> {
        val q = "%$query%"
        return db.list("SELECT * FROM orders WHERE status<>'OPEN' AND COALESCE(paid_at, created_at) BETWEEN ? AND ? AND (number LIKE ? OR customer_name LIKE ? OR table_name LIKE ?) ORDER BY COALESCE(paid_at, created_at) DESC LIMIT 500",
            from, to, q, q, q) { order(it) }
    }

    // ===== Dapur =====

    fun kitchenQueue(): List<KitchenTicket> {
        /**
         * Status 1 means sent but not done. Tickets are ordered by their earliest item's created_at,
         * and items keep their created_at order.
         */
        val rows = db.list("SELECT i.* FROM order_item i JOIN orders o ON o.id=i.order_id WHERE i.status=? AND o.status<>'VOID' ORDER BY i.created_at", ItemStatus.SENT) { orderItem(it) }
        // Lines are grouped per order, and orders that no longer load are dropped by mapNotNull.
        // RepoKitchenQueueComparator sets the final ticket order.
        return rows.groupBy { it.orderId }.mapNotNull { (oid, items) ->
            order(oid)?.let { KitchenTicket(it, items) } }
            .sortedWith(RepoKitchenQueueComparator())
    }

    /**
     * Marks one line DONE, whatever its current status.
     */
    fun setItemDone(orderItemId: Long) { db.update("order_item", cv("status" to ItemStatus.DONE), "id=?", arrayOf(orderItemId.toString())) }
    /**
     * Only SENT lines of the order become DONE; NEW and VOID lines keep their status.
     */
    fun setOrderItemsDone(orderId: Long) { db.update("order_item", cv("status" to ItemStatus.DONE), "order_id=? AND status=?", arrayOf(orderId.toString(), ItemStatus.SENT.toString())) }

    // ===== Delivery =====
    fun deliveries(includeDone: Boolean): List<Order> {
        // Shows every open delivery plus those created today, skipping voided ones. Without
        // includeDone, only delivery_status below 3 is listed.
        val from = dayRange(now()).first
        return db.list("SELECT * FROM orders WHERE type='DELIVERY' AND status<>'VOID' AND (status='OPEN' OR created_at>=?) ${if (includeDone) "" else "AND delivery_status<3"} ORDER BY created_at DESC", from) { order(it) }
    }

    /**
     * A null driver leaves the stored driver unchanged; an empty string clears it.
     */
    fun setDelivery(orderId: Long, status: Int, driver: String?) {
        val c = cv("delivery_status" to status)
        if (driver != null) c["driver"] = driver
        db.update("orders", c, "id=?", arrayOf(orderId.toString()))
    }

    // ===== Shift & kas =====
    private fun shift(c: Cur) = Shift(c.long("id"), c.long("opened_at"), c.longOrNull("closed_at"),
        c.str("opened_by"), c.str("closed_by"), c.long("opening_cash"), c.long("cash_sales"),
        c.long("cash_in"), c.long("cash_out"), c.long("expected"), c.long("counted"),
        c.long("diff"), c.str("note"))

    /**
     * The current shift is the newest row with no closed_at; if several are open, the highest id
     * wins.
     */
    fun currentShift(): Shift? = db.one("SELECT * FROM shift WHERE closed_at IS NULL ORDER BY id DESC LIMIT 1") { shift(it) }

    /**
     * limit is an Int spliced into the SQL text.
     */
    fun shifts(limit: Int = 60): List<Shift> =
        db.list("SELECT * FROM shift ORDER BY id DESC LIMIT $limit") { shift(it) }

    /**
     * Writes only the open time, staff and opening cash. closed_at stays null until closeShift,
     * which is what makes this the current shift.
     */
    fun openShift(openingCash: Long, staff: String): Long =
        db.insert("shift", cv("opened_at" to now(), "opened_by" to staff, "opening_cash" to openingCash))

    /**
     * Writes a move for a given shift id with no shift lookup; topUpDeposit and voidOrder call it
     * inside their own transactions.
     */
    internal fun addCashMoveRaw(shiftId: Long, kind: String, amount: Long, note: String, staff: String) {
        db.insert("cash_move", cv("shift_id" to shiftId, "kind" to kind, "amount" to amount, "note" to note, "at" to now(), "staff" to staff))
    }

    /**
     * Returns false and writes nothing when no shift is open. Only "IN" and "OUT" rows are added
     * up by shiftSummary.
     */
    fun addCashMove(kind: String, amount: Long, note: String, staff: String): Boolean {
        val s = currentShift() ?: return false
        addCashMoveRaw(s.id, kind, amount, note, staff)
        return true
    }

    fun cashMoves(shiftId: Long): List<CashMove> =
        db.list("SELECT * FROM cash_move WHERE shift_id=? ORDER BY at", shiftId) {
            CashMove(it.long("id"), it.longOrNull("shift_id"), it.str("kind"), it.long("amount"), it.str("note"), it.long("at"), it.str("staff"))
        }

    fun shiftSummary(s: Shift): ShiftSummary {
        // Cash sales are payments of method_type 0 tagged with this shift. Payments of
        // later-voided orders still count here, and their refund appears as a cash OUT move
        // instead.
        val cashSales = db.scalarLong("SELECT SUM(p.amount) FROM payment p JOIN orders o ON o.id=p.order_id WHERE p.shift_id=? AND p.method_type=0", s.id)
        val cashIn = db.scalarLong("SELECT SUM(amount) FROM cash_move WHERE shift_id=? AND kind='IN'", s.id)
        val cashOut = db.scalarLong("SELECT SUM(amount) FROM cash_move WHERE shift_id=? AND kind='OUT'", s.id)
        // Every payment method of the shift, grouped by name, largest amount first.
        val byMethod = db.list(
            "SELECT method_name, SUM(amount) FROM payment WHERE shift_id=? GROUP BY method_name ORDER BY 2 DESC", s.id
        ) { it.getString(0).orEmpty() to it.getLong(1) }
        // Order count and total include only PAID orders of the shift.
        val orders = db.scalarLong("SELECT COUNT(*) FROM orders WHERE shift_id=? AND status='PAID'", s.id)
        val total = db.scalarLong("SELECT SUM(total) FROM orders WHERE shift_id=? AND status='PAID'", s.id)
        // Expected drawer cash = opening + cash sales + cash in − cash out. Example: 200000 +
        // 850000 + 50000 − 120000 = 980000.
        val expected = s.openingCash + cashSales + cashIn - cashOut
        return ShiftSummary(s, cashSales, cashIn, cashOut, expected, byMethod, orders, total)
    }

    /**
     * Returns null when no shift is open. Otherwise it stores the summary figures, the counted
     * cash and diff = counted − expected; for example, counting 975000 against an expected 980000
     * stores −5000.
     */
    fun closeShift(counted: Long, note: String, staff: String): ShiftSummary? = db.transaction {
        val s = currentShift() ?: return@transaction null
        val sum = shiftSummary(s)
        db.update(
            "shift", cv(
                "closed_at" to now(), "closed_by" to staff, "cash_sales" to sum.cashSales,
                "cash_in" to sum.cashIn, "cash_out" to sum.cashOut, "expected" to sum.expected,
                "counted" to counted, "diff" to (counted - sum.expected), "note" to note
            ), "id=?", arrayOf(s.id.toString())
        )
        // Reload the closed row so the summary reflects the stored values
        shiftSummary(db.one("SELECT * FROM shift WHERE id=?", s.id) { shift(it) }!!)
    }

    fun expenseCategories(): List<Pair<Long, String>> =
        db.list("SELECT id, name FROM expense_category ORDER BY name") { it.getLong(0) to it.getString(1).orEmpty() }

    fun saveExpenseCategory(id: Long, name: String): Long = upsert("expense_category", id, "name" to name)

    fun deleteExpenseCategory(id: Long): Int = delete("expense_category", id)

    /**
     * Inclusive range on at, newest first.
     */
    fun expenses(from: Long, to: Long): List<Expense> =
        db.list("SELECT * FROM expense WHERE at BETWEEN ? AND ? ORDER BY at DESC", from, to) {
            Expense(it.long("id"), it.str("category"), it.str("name"), it.long("amount"), it.long("at"), it.str("staff"), it.str("note"), it.bool("from_drawer"))
        }

    /**
     * A drawer-paid expense also books an OUT cash move on the open shift, which lowers its expected
     * cash. With no open shift, only the expense row is written and the result is null.
     */
    fun addExpense(category: String, name: String, amount: Long, note: String, fromDrawer: Boolean, staff: String): Unit? =
        db.transaction(RepoAddExpenseTx(fromDrawer, this, category, name, amount, staff, note)) as Unit?

    fun deleteExpense(id: Long): Int = delete("expense", id)

    private fun work(c: Cur) = WorkTime(c.long("id"), c.long("user_id"), c.str("user_name"), c.long("clock_in"), c.longOrNull("clock_out"), c.long("hourly_pay"))

    /**
     * The newest unfinished clock-in for the user, or null when the user is clocked out.
     */
    fun openClock(userId: Long): WorkTime? =
        db.one("SELECT * FROM work_time WHERE user_id=? AND clock_out IS NULL ORDER BY id DESC LIMIT 1", userId) { work(it) }

    /**
     * Returns true when it clocks the user in and false when it clocks out. Hourly pay is copied
     * at clock-in, so a later pay change leaves past entries alone.
     */
    fun toggleClock(u: User): Boolean {
        val open = openClock(u.id)
        return if (open == null) {
            db.insert("work_time", cv("user_id" to u.id, "user_name" to u.name, "clock_in" to now(), "hourly_pay" to u.hourlyPay)); true
        } else {
            db.update("work_time", cv("clock_out" to now()), "id=?", arrayOf(open.id.toString())); false
        }
    }

    /**
     * Entries are chosen by clock-in time only, so work started inside the range counts even if it
     * ends after to.
     */
    fun workTimes(from: Long, to: Long): List<WorkTime> =
        db.list("SELECT * FROM work_time WHERE clock_in BETWEEN ? AND ? ORDER BY clock_in DESC", from, to) { work(it) }

    fun deleteWorkTime(id: Long): Int = delete("work_time", id)

    private fun reservation(c: Cur) = Reservation(
        c.long("id"), c.str("name"), c.str("phone"), c.int("guests"), c.longOrNull("table_id"),
        c.str("table_name"), c.long("at"), c.str("note"), c.long("dp"), c.int("status")
    )

    fun reservations(from: Long, to: Long): List<Reservation> =
        db.list("SELECT * FROM reservation WHERE at BETWEEN ? AND ? ORDER BY at", from, to) { reservation(it) }

    fun saveReservation(r: Reservation): Long = upsert(
        "reservation", r.id, "name" to r.name, "phone" to r.phone, "guests" to r.guests,
        "table_id" to r.tableId, "table_name" to r.tableName, "at" to r.at, "note" to r.note,
        "dp" to r.dp, "status" to r.status
    )

    /**
     * Status 0 is what tableStates treats as a pending reservation.
     */
    fun setReservationStatus(id: Long, status: Int) {
        db.update("reservation", cv("status" to status), "id=?", arrayOf(id.toString()))
    }

    fun deleteReservation(id: Long): Int = delete("reservation", id)

    private fun ingredient(c: Cur) = Ingredient(
        c.long("id"), c.str("name"), c.str("unit"), c.dbl("stock"),
        c.dbl("min_stock"), c.dbl("cost_per_unit"), c.bool("active")
    )

    /**
     * Includes inactive ingredients; an empty query lists them all by name.
     */
    fun ingredients(query: String = ""): List<Ingredient> =
        db.list("SELECT * FROM ingredient WHERE name LIKE ? ORDER BY name", "%$query%") { ingredient(it) }

    /**
     * Active ingredients at or below their minimum; stock exactly equal to min_stock counts as
     * low.
     */
    fun lowStock(): List<Ingredient> =
        db.list("SELECT * FROM ingredient WHERE active=1 AND stock<=min_stock ORDER BY name") { ingredient(it) }

    // Stock is only written on insert; updates leave the current stock untouched
    fun saveIngredient(i: Ingredient): Long =
        if (i.id == 0L) db.insert("ingredient", cv("name" to i.name, "unit" to i.unit, "stock" to i.stock, "min_stock" to i.minStock, "cost_per_unit" to i.costPerUnit, "active" to i.active))
        else upsert("ingredient", i.id, "name" to i.name, "unit" to i.unit, "min_stock" to i.minStock, "cost_per_unit" to i.costPerUnit, "active" to i.active)


    /**
     * Recipe lines that use the ingredient are deleted first, in the same transaction.
     */
    fun deleteIngredient(id: Long): Int = db.transaction {
        db.delete("recipe", "ingredient_id=?", arrayOf(id.toString()))
        delete("ingredient", id)
    }

    // ── Resep: item/modifier → bahan ─────────────────────────────
    private fun recipeLine(c: Cur) = RecipeLine(
        c.long("id"), c.longOrNull("item_id"), c.longOrNull("modifier_id"),
        c.long("ingredient_id"), c.str("iname"), c.str("unit"), c.dbl("qty")
    )

    /**
     * itemId takes precedence; otherwise the lines for modifierId are listed. Each line carries
     * the ingredient's name (as iname) and unit from the join.
     */
    fun recipe(itemId: Long? = null, modifierId: Long? = null): List<RecipeLine> =
        if (itemId != null)
            db.list("SELECT r.*, g.name AS iname, g.unit FROM recipe r JOIN ingredient g ON g.id=r.ingredient_id WHERE r.item_id=?", itemId) { recipeLine(it) }
        else
            db.list("SELECT r.*, g.name AS iname, g.unit FROM recipe r JOIN ingredient g ON g.id=r.ingredient_id WHERE r.modifier_id=?", modifierId) { recipeLine(it) }

    /**
     * Always inserts a new line, so saving the same ingredient twice for an item gives two lines,
     * which deductStock adds together.
     */
    fun saveRecipeLine(itemId: Long?, modifierId: Long?, ingredientId: Long, qty: Double) {
        db.insert("recipe", cv("item_id" to itemId, "modifier_id" to modifierId,
            "ingredient_id" to ingredientId, "qty" to qty))
    }

    fun deleteRecipeLine(id: Long) = delete("recipe", id)

    /** Biaya bahan satu item menurut resepnya. */
    fun recipeCost(itemId: Long): Long = recipe(itemId).sumOf { r ->
        r.qty * db.scalarDouble("SELECT cost_per_unit FROM ingredient WHERE id=?", r.ingredientId)
    }.roundToLong()

    // ── Stok: gerakan + saldo ────────────────────────────────────
    /** Catat gerakan di buku stok — saldo naik/turun menurut qty bertanda. */
    internal fun moveStock(ingredientId: Long, kind: String, qty: Double, unitCost: Double,
                  ref: String, note: String, staff: String) {
        // A zero quantity writes nothing: no stock change and no log row.
        if (qty == 0.0) return
        // Stock changes by the signed qty in SQL, so selling 0.25 of an ingredient writes −0.25.
        db.exec("UPDATE ingredient SET stock = stock + ? WHERE id=?", arrayOf(qty, ingredientId))
        // Every non-zero change leaves a stock_move row with kind, unit cost, ref and time, which
        // stockMoves lists.
        db.insert("stock_move", cv(
            "ingredient_id" to ingredientId, "kind" to kind, "qty" to qty,
            "unit_cost" to unitCost, "ref" to ref, "note" to note,
            "at" to now(), "staff" to staff
        ))
    }

    /** Kurangi/kembalikan stok menurut resep untuk seluruh struk — sign: negatif = jual, positif = refund. */
    private fun deductStock(orderId: Long, ref: String, sign: Double, staff: String) {
        // Usage is summed per ingredient first, so an ingredient used by both the item and its
        // modifiers gets a single move per order.
        val use = HashMap<Long, Double>()  // ingredientId → qty
        // Non-void lines only; recipe qty is multiplied by line qty. Example: 2 lattes using 0.2
        // milk each, plus a modifier using 0.05 milk, give (0.2 + 0.05) × 2 = 0.5 milk.
        orderItems(orderId).filter { it.status != ItemStatus.VOID }.forEach { line ->
            line.itemId?.let { iid -> recipe(itemId = iid).forEach { r ->
                use[r.ingredientId] = (use[r.ingredientId] ?: 0.0) + r.qty * line.qty } }
            // Modifier recipes also scale by line qty, since each unit carries its modifiers.
            line.mods.forEach { mo -> recipe(modifierId = mo.id).forEach { r ->
                use[r.ingredientId] = (use[r.ingredientId] ?: 0.0) + r.qty * line.qty } }
        }
        // Moves are tagged JUAL for a sale and REFUND for a return, with unit cost 0 and the order
        // number as ref.
        val kind = if (sign < 0) "JUAL" else "REFUND"
        use.forEach { (ing, q) -> moveStock(ing, kind, sign * q, 0.0, ref, "", staff) }
    }

    // ── Pembelian ──────────────────────────────────────────────────
    /** Simpan nota pembelian: naikkan stok tiap bahan sesuai kuantitas, catat riwayat biaya. */
    fun recordPurchase(vendor: Vendor?, lines: List<PurchaseLine>, note: String,
                       staff: String, retur: Boolean) = db.transaction(RepoRecordPurchaseTx(lines, retur, this, vendor, note, staff))

    /**
     * Purchase headers in the range, newest first; kind is read as stored.
     */
    fun purchases(from: Long, to: Long): List<Purchase> = db.list(
        "SELECT * FROM purchase WHERE at BETWEEN ? AND ? ORDER BY at DESC", from, to
    ) { c -> Purchase(c.long("id"), c.str("vendor_name"), c.long("at"),
        c.long("total"), c.str("note"), c.str("staff"), c.str("kind")) }

    /** Penyesuaian stok manual. */
    fun adjustStock(ingredientId: Long, delta: Double, kind: String,
                    note: String, staff: String) = db.transaction {
        // kind is passed through as the move kind, and a zero delta writes nothing.
        moveStock(ingredientId, kind, delta, 0.0, "", note, staff)
    }

    /** Stok sebenarnya tiap bahan — disesuaikan sebesar selisihnya dari saldo. Hanya bahan yang berbeda yang dicatat. */
    fun stockOpname(counts: Map<Long, Double>, staff: String) = db.transaction {
        // Each counted ingredient is compared with its current stock and moved by the difference,
        // priced at its current cost per unit.
        counts.forEach { (ingId, actual) ->
            val stock = db.scalarDouble("SELECT stock FROM ingredient WHERE id=?", ingId)
            val diff = actual - stock
            // The 1e-9 threshold ignores floating-point noise. Example: stock 4.5 counted as 4.0
            // gives an OPNAME move of -0.5.
            if (Math.abs(diff) > 1e-9)
                // The note records the counted quantity as formatted by Money.qty.
                moveStock(ingId, "OPNAME", diff,
                          db.scalarDouble("SELECT cost_per_unit FROM ingredient WHERE id=?", ingId),
                          "", "Hitung fisik " + Money.qty(actual), staff)
        }
    }

    /**
     * A null ingredientId lists moves for every ingredient; otherwise the Long id is placed into
     * the SQL as a number. Rows join ingredient for name and unit, newest first, at most 500.
     */
    fun stockMoves(ingredientId: Long?, from: Long, to: Long): List<StockMove> {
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

    // ── Laporan (menurut tanggal bayar — paid_at) ─────────────────────
    fun report(from: Long, to: Long): Report {
        // Paid orders are picked by paid_at; from and to are Long values written straight into the
        // SQL text.
        val p = "o.status='PAID' AND o.paid_at BETWEEN $from AND $to"
        // Void orders are picked by created_at instead, and orders closed by mergeOrders (reason
        // starting "Digabung") are left out.
        val voidW = "o.status='VOID' AND o.created_at BETWEEN $from AND $to" +
            " AND o.void_reason NOT LIKE 'Digabung%'"
        // Jumlah satu kolom pesanan yang sudah dibayar
        fun s(col: String) = db.scalarLong("SELECT SUM(o.$col) FROM orders o WHERE $p")
        // Kolom: label, qty, jumlah, biaya (opsional)
        val rows = { sql: String ->
            db.list(sql) {
                // A null label shows as "-"; the fourth column is read only when the query returns
                // one, and is 0 otherwise.
                Row(it.getString(0) ?: "-", it.getDouble(1), it.getLong(2),
                    if (it.columnCount > 3) it.getLong(3) else 0L)
            }
        }
        // Line discounts on the non-void lines (status 9 is void) of paid orders.
        val itemDisc = db.scalarLong(
            "SELECT SUM(i.disc_amt) FROM order_item i JOIN orders o ON o.id=i.order_id WHERE $p AND i.status<>9")
        // Sum of WorkTime.pay() over work entries that started in the range.
        val labor = workTimes(from, to).sumOf { it.pay() }
        // gross is (price + mod_total) × qty over non-void lines. voidAmount uses refund_amt when
        // set and the order total otherwise. The hour and day rows convert paid_at from
        // milliseconds to seconds and use local time.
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

    private fun reportSum(p: String, col: String): Long =
        db.scalarLong("SELECT SUM($col) FROM orders o WHERE $p")

    /**
     * One purchase line, an ingredient with its quantity and unit cost, handed to recordPurchase.
     */
    data class PurchaseLine(val ingredient: Ingredient, val qty: Double, val unitCost: Double)

    /** Ringkasan laporan. */
    data class Report(
        val from: Long, val to: Long,
        val orders: Long, val guests: Long,
        val gross: Long,          // penjualan kotor
        val itemDisc: Long,
        val subtotal: Long, val discount: Long, val service: Long,
        val tax: Long, val delivery: Long, val rounding: Long, val total: Long,
        val cost: Long,           // HPP
        val voidCount: Long, val voidAmount: Long, val voidItems: List<Row>,
        val expenses: Long,
        val byPayment: List<Row>, val byItem: List<Row>, val byCategory: List<Row>,
        val byType: List<Row>, val byStaff: List<Row>, val byHour: List<Row>,
        val byDay: List<Row>,
        val byExpense: List<Row>,
        val labor: Long,
    ) {
        // subtotal − order discount − cost. Example: subtotal 1000000, discount 50000 and cost
        // 400000 give 550000.
        val grossProfit: Long get() = subtotal - discount - cost
        // Gross profit less expenses and labor.
        val netProfit: Long get() = grossProfit - expenses - labor
        // Integer average total per paid order, and 0 when there are none, so no division by zero
        // occurs.
        val avgPerOrder: Long get() = if (orders > 0) total / orders else 0
    }

    /**
     * One order with its SENT lines, as built by kitchenQueue.
     */
    data class KitchenTicket(val order: Order, val items: List<OrderItem>)

    companion object {
        /** Rentang [awal, akhir] dari awal hari t sampai days hari kemudian. */
        fun dayRange(t: Long, days: Int = 1): Pair<Long, Long> {
            // Start is local midnight of t's day; end is one millisecond before midnight `days`
            // days later, so BETWEEN covers the whole span. Example: days = 1 gives 00:00:00.000
            // to 23:59:59.999.
            val c = Calendar.getInstance().apply { timeInMillis = t
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0) }
            val from = c.timeInMillis
            c.add(Calendar.DAY_OF_MONTH, days)
            return from to (c.timeInMillis - 1)
        }

        private fun Map<String, String>.companyLong(k: String): Long = this[k]?.toLongOrNull() ?: 0L
        private fun MutableMap<Long, Double>.addStock(ing: Long, q: Double) {
            put(ing, (this[ing] ?: 0.0) + q)
        }
    }

    /**
     * qty is a Double so item quantities and plain counts share one type; extra holds the optional
     * fourth column, such as cost in the item rows.
     */
    data class Row(val label: String, val qty: Double, val amount: Long, val extra: Long = 0)
    /**
     * Built by shiftSummary; orders and total count only PAID orders, and expected is the drawer
     * figure closeShift compares with the counted cash.
     */
    data class ShiftSummary(
        val shift: Shift, val cashSales: Long, val cashIn: Long, val cashOut: Long,
        val expected: Long, val byMethod: List<Pair<String, Long>>, val orders: Long, val total: Long
    )

    /** One payment with its method, amount and tendered sum. */
    data class Tender(val method: PaymentMethod, val amount: Long, val tendered: Long)
}
