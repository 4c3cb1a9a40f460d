package com.cyretix.pos.data

/**
 * Akses data aplikasi: query SQL ke [db].
 *
 * Kontrak: method publik pakai Domain.kt. Teks SQL plain ("?" positional).
 */
class Repo(val db: SqlDb) {
    /** Identitas perangkat ini. */
    var deviceCode: String = ""
    private var promoEnabled = true
    internal fun now() = System.currentTimeMillis()
    /** Teruskan checkpoint ke [db]. */
    fun checkpoint() = db.checkpoint()
    /** Tutup DB. */
    fun close() = db.close()

    // ── Util DB (operasi [db]) ──
    private inline fun <T> tx(block: () -> T): T = db.transaction { block() } as T
    /**
     * An id of 0 means a new row: it is inserted and the new id is returned. Any other id updates
     * that row and returns the same id.
     */
    private fun upsert(table: String, id: Long, vararg values: Pair<String, Any?>): Long {
        val v = cv(*values)
        return if (id == 0L) db.insert(table, v) else { db.update(table, v, "id=?", arrayOf(id.toString())); id }
    }
    private fun delete(table: String, id: Long) = db.delete(table, "id=?", arrayOf(id.toString()))

    // ── Setting ──
    fun setting(k: String, def: String = ""): String =
        db.one("SELECT v FROM setting WHERE k=?", k) { it.getString(0) } ?: def
    /**
     * REPLACE overwrites the value of a key that already exists, so this both creates and updates.
     */
    fun setSetting(k: String, v: String) = db.insert("setting", cv("k" to k, "v" to v), Conflict.REPLACE)

    fun company(): Company {
        // All settings are read in one query. A missing key or a value that does not parse falls
        // back to empty, 0 or false.
        val m = db.list("SELECT k, v FROM setting") { it.getString(0) to (it.getString(1) ?: "") }.toMap()
        // Pembaca nilai setting bertipe
        fun d(k: String) = m[k]?.toDoubleOrNull() ?: 0.0
        // Only the exact text "1" counts as true.
        fun b(k: String) = m[k] == "1"
        fun l(k: String) = m[k]?.toLongOrNull() ?: 0L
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
    fun users(includeInactive: Boolean = true): List<User> =
        db.list("SELECT * FROM users ${if (includeInactive) "" else "WHERE active=1"} ORDER BY id") { user(it) }
    fun userByPin(pin: String): User? =
        db.one("SELECT * FROM users WHERE pin=? AND active=1", pin) { user(it) }
    fun saveUser(u: User) = upsert("users", u.id, "name" to u.name, "pin" to u.pin,
        "role" to u.role.name, "hourly_pay" to u.hourlyPay, "active" to u.active)
    /**
     * exceptId leaves out the user being edited. A new user uses id 0.
     */
    fun pinTaken(pin: String, exceptId: Long) =
        db.scalarLong("SELECT COUNT(*) FROM users WHERE pin=? AND id<>?", pin, exceptId) > 0L
    fun deleteUser(id: Long) = delete("users", id)

    /**
     * OWNER always gets every Perm, whatever is stored. Stored names that no longer match a Perm
     * are dropped.
     */
    fun perms(role: Role): Set<Perm> =
        if (role == Role.OWNER) Perm.entries.toSet()
        else db.list("SELECT perm FROM role_perm WHERE role=?", role.name) { p ->
            runCatching { Perm.valueOf(p.getString(0) ?: "") }.getOrNull() }.filterNotNull().toSet()
    fun setPerm(role: Role, perm: Perm, on: Boolean) {
        // IGNORE makes granting a perm that is already granted a no-op.
        if (on) db.insert("role_perm", cv("role" to role.name, "perm" to perm.name), Conflict.IGNORE)
        else db.delete("role_perm", "role=? AND perm=?", arrayOf(role.name, perm.name))
    }

    // ── Area meja & Meja ──
    fun tableGroups(): List<TableGroup> = db.list("SELECT * FROM table_group ORDER BY sort, id") {
        TableGroup(it.long("id"), it.str("name"), it.int("sort")) }
    fun saveTableGroup(g: TableGroup) = upsert("table_group", g.id, "name" to g.name, "sort" to g.sort)
    /**
     * Tables are deleted before their group, inside the same transaction.
     */
    fun deleteTableGroup(id: Long): Int = tx {
        db.delete("dining_table", "group_id=?", arrayOf(id.toString()))       // meja ikut keluar dgn areanya
        delete("table_group", id)
    }

    private fun table(c: Cur) = DiningTable(c.long("id"), c.longOrNull("group_id"),
        c.str("name"), c.int("seats"), c.int("sort"))
    fun tables(groupId: Long? = null): List<DiningTable> = if (groupId == null)
        /**
         * Tables without a matching group sort as if the group sort were 999.
         */
        db.list("SELECT t.* FROM dining_table t LEFT JOIN table_group g ON g.id=t.group_id " +
                "ORDER BY COALESCE(g.sort, 999), g.id, t.sort, t.id") { table(it) }
    else db.list("SELECT * FROM dining_table WHERE group_id=? ORDER BY sort, id", groupId) { table(it) }
    fun saveTable(t: DiningTable) = upsert("dining_table", t.id, "group_id" to t.groupId,
        "name" to t.name, "seats" to t.seats, "sort" to t.sort)
    fun deleteTable(id: Long) = delete("dining_table", id)

    /** Kondisi tiap meja: order terbuka, pelayan, dan reservasi terdekat hari ini. */
    fun tableStates(groupId: Long?): List<TableState> {
        val (hf, hr) = dayRange(now())
        val open = db.list(
            "SELECT o.id, o.table_id, o.total, o.guests, o.created_at, " +
            "(SELECT COUNT(*) FROM order_item i WHERE i.order_id=o.id AND i.status=0) AS unsent " +
            "FROM orders o WHERE o.status='OPEN' AND o.type='DINE_IN'") {
            // Value indexes: 0 id, 1 total, 2 guests, 3 created_at, 4 unsent item count. If one
            // table has several open dine-in orders, the last row wins.
            it.long("table_id") to listOf(it.long("id"), it.long("total"), it.long("guests"),
                it.long("created_at"), it.long("unsent")) }.toMap()
        val waiters = db.list("SELECT table_id, waiter FROM orders WHERE status='OPEN' AND type='DINE_IN'") {
            it.getLong(0) to (it.getString(1) ?: "") }.toMap()
        // Only reservations with status 0 in today's range count, and only the earliest one per
        // table.
        val resv = db.list(
            "SELECT table_id, MIN(at) FROM reservation WHERE status=0 AND at BETWEEN ? AND ? " +
            "AND table_id IS NOT NULL GROUP BY table_id", hf, hr
        ) { it.getLong(0) to it.getLong(1) }.toMap()
        return tables(groupId).map { t ->
            val o = open[t.id]
            // A table with no open order gets a null order id, zero total and guests, and no
            // unsent flag.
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
}
