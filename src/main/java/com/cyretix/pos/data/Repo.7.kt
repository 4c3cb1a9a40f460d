package com.cyretix.pos.data

class Repo(val db: SqlDb) {

    fun shifts(limit: Int = 60): List<Shift> =
        db.list("SELECT * FROM shift ORDER BY id DESC LIMIT $limit") { shift(it) }

    fun openShift(openingCash: Long, staff: String): Long =
        db.insert("shift", cv("opened_at" to now(), "opened_by" to staff, "opening_cash" to openingCash))

    /**
     * Does no shift check, so callers must pass a valid shift id.
     */
    internal fun addCashMoveRaw(shiftId: Long, kind: String, amount: Long, note: String, staff: String) {
        db.insert("cash_move", cv("shift_id" to shiftId, "kind" to kind, "amount" to amount, "note" to note, "at" to now(), "staff" to staff))
    }

    fun addCashMove(kind: String, amount: Long, note: String, staff: String): Boolean {
        // With no open shift, nothing is recorded and false is returned.
        val s = currentShift() ?: return false
        addCashMoveRaw(s.id, kind, amount, note, staff)
        return true
    }

    fun cashMoves(shiftId: Long): List<CashMove> =
        db.list("SELECT * FROM cash_move WHERE shift_id=? ORDER BY at", shiftId) {
            CashMove(long(it, "id"), longOrNull(it, "shift_id"), str(it, "kind"), long(it, "amount"), str(it, "note"), long(it, "at"), str(it, "staff"))
        }

    fun shiftSummary(s: Shift): Repo.ShiftSummary {
        // Only payments with method_type 0 count as cash toward the expected drawer amount.
        val cashSales = scalarLong(db, "SELECT SUM(p.amount) FROM payment p JOIN orders o ON o.id=p.order_id WHERE p.shift_id=? AND p.method_type=0", arrayOf(s.id))
        val cashIn = scalarLong(db, "SELECT SUM(amount) FROM cash_move WHERE shift_id=? AND kind='IN'", arrayOf(s.id))
        val cashOut = scalarLong(db, "SELECT SUM(amount) FROM cash_move WHERE shift_id=? AND kind='OUT'", arrayOf(s.id))
        val byMethod = db.list(
            "SELECT method_name, SUM(amount) FROM payment WHERE shift_id=? GROUP BY method_name ORDER BY 2 DESC", s.id
        ) { it.getString(0).orEmpty() to it.getLong(1) }
        val orders = scalarLong(db, "SELECT COUNT(*) FROM orders WHERE shift_id=? AND status='PAID'", arrayOf(s.id))
        val total = scalarLong(db, "SELECT SUM(total) FROM orders WHERE shift_id=? AND status='PAID'", arrayOf(s.id))
        // Example: opening 1000 + cash sales 5000 + cash in 200 − cash out 700 gives an expected
        // 5500. A count of 5400 then stores a diff of −100.
        val expected = s.openingCash + cashSales + cashIn - cashOut
        return Repo.ShiftSummary(s, cashSales, cashIn, cashOut, expected, byMethod, orders, total)
    }

    /**
     * Runs in one transaction, so the stored totals and the closing stamp are written together.
     * Returns null and writes nothing when no shift is open. diff is counted minus expected, so it
     * is negative when cash is short.
     */
    fun closeShift(counted: Long, note: String, staff: String): Repo.ShiftSummary? = db.transaction {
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
     * BETWEEN includes both the from and the to timestamps.
     */
    fun expenses(from: Long, to: Long): List<Expense> =
        db.list("SELECT * FROM expense WHERE at BETWEEN ? AND ? ORDER BY at DESC", from, to) {
            Expense(long(it, "id"), str(it, "category"), str(it, "name"), long(it, "amount"), long(it, "at"), str(it, "staff"), str(it, "note"), bool(it, "from_drawer"))
        }

    fun addExpense(category: String, name: String, amount: Long, note: String, fromDrawer: Boolean, staff: String): Unit? = db.transaction {
        db.insert("expense", cv("category" to category, "name" to name, "amount" to amount, "at" to now(), "staff" to staff, "note" to note, "from_drawer" to fromDrawer))
        // A drawer-paid expense also books an OUT cash move, which lowers the shift's expected
        // cash. With no open shift, only the expense row is written and the result is null.
        if (fromDrawer) currentShift()?.let { addCashMoveRaw(it.id, "OUT", amount, "Gasto: $name", staff) } else null
    }

    fun deleteExpense(id: Long): Int = delete("expense", id)

    private fun work(c: Cur) = WorkTime(long(c, "id"), long(c, "user_id"), str(c, "user_name"), long(c, "clock_in"), longOrNull(c, "clock_out"), long(c, "hourly_pay"))

    /**
     * If several rows are open, only the newest is returned and closed.
     */
    fun openClock(userId: Long): WorkTime? =
        db.one("SELECT * FROM work_time WHERE user_id=? AND clock_out IS NULL ORDER BY id DESC LIMIT 1", userId) { work(it) }

    /**
     * Returns true on clock-in and false on clock-out. The user's hourly pay is stored with the
     * clock-in row.
     */
    fun toggleClock(u: User): Boolean {
        val open = openClock(u.id)
        return if (open == null) {
            db.insert("work_time", cv("user_id" to u.id, "user_name" to u.name, "clock_in" to now(), "hourly_pay" to u.hourlyPay)); true
        } else {
            db.update("work_time", cv("clock_out" to now()), "id=?", arrayOf(open.id.toString())); false
        }
    }

    fun workTimes(from: Long, to: Long): List<WorkTime> =
        db.list("SELECT * FROM work_time WHERE clock_in BETWEEN ? AND ? ORDER BY clock_in DESC", from, to) { work(it) }

    fun deleteWorkTime(id: Long): Int = delete("work_time", id)

    private fun reservation(c: Cur) = Reservation(
        long(c, "id"), str(c, "name"), str(c, "phone"), int(c, "guests"), longOrNull(c, "table_id"),
        str(c, "table_name"), long(c, "at"), str(c, "note"), long(c, "dp"), int(c, "status")
    )

    fun reservations(from: Long, to: Long): List<Reservation> =
        db.list("SELECT * FROM reservation WHERE at BETWEEN ? AND ? ORDER BY at", from, to) { reservation(it) }

    fun saveReservation(r: Reservation): Long = upsert(
        "reservation", r.id, "name" to r.name, "phone" to r.phone, "guests" to r.guests,
        "table_id" to r.tableId, "table_name" to r.tableName, "at" to r.at, "note" to r.note,
        "dp" to r.dp, "status" to r.status
    )

    fun setReservationStatus(id: Long, status: Int) {
        db.update("reservation", cv("status" to status), "id=?", arrayOf(id.toString()))
    }

    fun deleteReservation(id: Long): Int = delete("reservation", id)

    private fun ingredient(c: Cur) = Ingredient(
        long(c, "id"), str(c, "name"), str(c, "unit"), dbl(c, "stock"),
        dbl(c, "min_stock"), dbl(c, "cost_per_unit"), bool(c, "active")
    )

    /**
     * An empty query matches every ingredient.
     */
    fun ingredients(query: String = ""): List<Ingredient> =
        db.list("SELECT * FROM ingredient WHERE name LIKE ? ORDER BY name", "%$query%") { ingredient(it) }

    /**
     * Stock exactly at min_stock counts as low.
     */
    fun lowStock(): List<Ingredient> =
        db.list("SELECT * FROM ingredient WHERE active=1 AND stock<=min_stock ORDER BY name") { ingredient(it) }

    // Stock is only written on insert; updates leave the current stock untouched
    fun saveIngredient(i: Ingredient): Long =
        if (i.id == 0L) db.insert("ingredient", cv("name" to i.name, "unit" to i.unit, "stock" to i.stock, "min_stock" to i.minStock, "cost_per_unit" to i.costPerUnit, "active" to i.active))
        else upsert("ingredient", i.id, "name" to i.name, "unit" to i.unit, "min_stock" to i.minStock, "cost_per_unit" to i.costPerUnit, "active" to i.active)

}
