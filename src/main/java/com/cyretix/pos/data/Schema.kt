/*
 * Holds the whole SQLite schema for the app and the steps to build or upgrade it. create executes
 * every statement in TABLES in list order on an empty database, then hands the same SqlDb to
 * Seed.run. migrate instead takes a database built at an older VERSION and applies each upgrade
 * step whose threshold is above oldVersion, in ascending order. Both paths must end in the same
 * shape, so a column added in migrate also has to appear in its CREATE TABLE here.
 */
package com.cyretix.pos.data

/**
 * Skema lengkap semua tabel inti RyPOS.
 */
object Schema {
    const val NAME = "rypos.db"
    /**
     * Current schema version. Raising it needs a matching `if (oldVersion < N)` block in migrate.
     * For example, the printer.device column appears in the CREATE TABLE below and is also added
     * by the oldVersion < 3 step.
     */
    const val VERSION = 3

    /**
     * These run in list order, so each CREATE INDEX follows the table it indexes. None use IF NOT
     * EXISTS, so running them against a database that already holds these tables fails. Amounts
     * are stored as INTEGER, while ingredient stock and recipe quantities are REAL. Id-like
     * columns such as order_id or category_id are plain INTEGER with no REFERENCES clause, so
     * SQLite does not check them. Order, order item and payment rows also keep text copies such as
     * table_name, name and method_name next to their ids.
     */
    val TABLES: List<String> = listOf(
        // ── Pengaturan (kv) ──
        """CREATE TABLE setting (k TEXT PRIMARY KEY, v TEXT)""",
        // ── Karyawan & Role ──
        """CREATE TABLE users (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, pin TEXT NOT NULL, role TEXT NOT NULL, hourly_pay INTEGER DEFAULT 0, active INTEGER DEFAULT 1)""",
        """CREATE TABLE role_perm (role TEXT NOT NULL, perm TEXT NOT NULL, PRIMARY KEY(role, perm))""",
        // ── Area meja & meja ──
        """CREATE TABLE table_group (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, sort INTEGER DEFAULT 0)""",
        """CREATE TABLE dining_table (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, name TEXT NOT NULL, seats INTEGER DEFAULT 4, sort INTEGER DEFAULT 0)""",
        // ── Printer ──
        """CREATE TABLE printer (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, kind TEXT NOT NULL, conn TEXT NOT NULL, address TEXT DEFAULT '', port INTEGER DEFAULT 9100, width INTEGER DEFAULT 32, copies INTEGER DEFAULT 1, open_drawer INTEGER DEFAULT 0, active INTEGER DEFAULT 1, device TEXT DEFAULT '')""",
        // ── Kategori & Produk ──
        """CREATE TABLE category (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, color TEXT DEFAULT '#FFFFFF', sort INTEGER DEFAULT 0, printer_id INTEGER, active INTEGER DEFAULT 1)""",
        """CREATE TABLE item (id INTEGER PRIMARY KEY AUTOINCREMENT, category_id INTEGER, name TEXT NOT NULL, price INTEGER DEFAULT 0, price_takeaway INTEGER DEFAULT 0, price_delivery INTEGER DEFAULT 0, cost INTEGER DEFAULT 0, barcode TEXT DEFAULT '', active INTEGER DEFAULT 1, sort INTEGER DEFAULT 0, modifier_groups TEXT DEFAULT '', ask_price INTEGER DEFAULT 0, discountable INTEGER DEFAULT 1, printer_id INTEGER, sold_out INTEGER DEFAULT 0)""",
        // ── Modifier ──
        """CREATE TABLE modifier_group (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, min_sel INTEGER DEFAULT 0, max_sel INTEGER DEFAULT 1, sort INTEGER DEFAULT 0)""",
        """CREATE TABLE modifier (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER NOT NULL, name TEXT NOT NULL, price INTEGER DEFAULT 0, sort INTEGER DEFAULT 0)""",
        """CREATE TABLE quick_note (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, text TEXT NOT NULL)""",
        // ── Metode pembayaran ──
        """CREATE TABLE payment_method (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, type INTEGER DEFAULT 1, open_drawer INTEGER DEFAULT 0, active INTEGER DEFAULT 1, sort INTEGER DEFAULT 0)""",
        // ── Diskon ──
        """CREATE TABLE discount (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, kind INTEGER DEFAULT 0, value INTEGER DEFAULT 0, scope INTEGER DEFAULT 0, auto INTEGER DEFAULT 0, days TEXT DEFAULT '1234567', start_time TEXT DEFAULT '', end_time TEXT DEFAULT '', item_ids TEXT DEFAULT '', active INTEGER DEFAULT 1)""",
        // ── Pelanggan / Membership ──
        """CREATE TABLE member_type (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, discount_pct INTEGER DEFAULT 0, earn_per INTEGER DEFAULT 10000, point_value INTEGER DEFAULT 100)""",
        """CREATE TABLE customer (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, phone TEXT DEFAULT '', address TEXT DEFAULT '', note TEXT DEFAULT '', member_type_id INTEGER, points INTEGER DEFAULT 0, deposit INTEGER DEFAULT 0, total_spent INTEGER DEFAULT 0, visits INTEGER DEFAULT 0, created_at INTEGER)""",
        """CREATE TABLE member_log (id INTEGER PRIMARY KEY AUTOINCREMENT, customer_id INTEGER NOT NULL, kind TEXT NOT NULL, amount INTEGER NOT NULL, balance INTEGER NOT NULL, ref TEXT DEFAULT '', at INTEGER, staff TEXT DEFAULT '')""",
        // ── Pesanan ──
        """CREATE TABLE orders (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT NOT NULL, type TEXT NOT NULL, table_id INTEGER, table_name TEXT DEFAULT '', guests INTEGER DEFAULT 1, customer_id INTEGER, customer_name TEXT DEFAULT '', customer_phone TEXT DEFAULT '', address TEXT DEFAULT '', tab_name TEXT DEFAULT '', status TEXT NOT NULL, waiter TEXT DEFAULT '', cashier TEXT DEFAULT '', created_at INTEGER, paid_at INTEGER, subtotal INTEGER DEFAULT 0, disc_name TEXT DEFAULT '', disc_kind INTEGER DEFAULT 0, disc_value INTEGER DEFAULT 0, disc_amt INTEGER DEFAULT 0, service_rate REAL DEFAULT 0, service_amt INTEGER DEFAULT 0, tax_rate REAL DEFAULT 0, tax_amt INTEGER DEFAULT 0, tax_included INTEGER DEFAULT 0, delivery_fee INTEGER DEFAULT 0, rounding INTEGER DEFAULT 0, total INTEGER DEFAULT 0, paid INTEGER DEFAULT 0, change_amt INTEGER DEFAULT 0, cost INTEGER DEFAULT 0, note TEXT DEFAULT '', delivery_status INTEGER DEFAULT 0, driver TEXT DEFAULT '', void_reason TEXT DEFAULT '', voided_by TEXT DEFAULT '', refund_amt INTEGER DEFAULT 0, shift_id INTEGER, points_earned INTEGER DEFAULT 0)""",
        """CREATE INDEX ix_orders_status ON orders(status)""",
        """CREATE INDEX ix_orders_paid ON orders(paid_at)""",
        """CREATE TABLE order_item (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id INTEGER NOT NULL, item_id INTEGER, name TEXT NOT NULL, category TEXT DEFAULT '', price INTEGER DEFAULT 0, cost INTEGER DEFAULT 0, qty INTEGER DEFAULT 1, mods TEXT DEFAULT '', mod_total INTEGER DEFAULT 0, note TEXT DEFAULT '', disc_amt INTEGER DEFAULT 0, discountable INTEGER DEFAULT 1, status INTEGER DEFAULT 0, void_reason TEXT DEFAULT '', printer_id INTEGER, staff TEXT DEFAULT '', created_at INTEGER)""",
        """CREATE INDEX ix_oi_order ON order_item(order_id)""",
        """CREATE TABLE payment (id INTEGER PRIMARY KEY AUTOINCREMENT, order_id INTEGER NOT NULL, method_id INTEGER, method_name TEXT NOT NULL, method_type INTEGER DEFAULT 0, amount INTEGER NOT NULL, tendered INTEGER DEFAULT 0, change_amt INTEGER DEFAULT 0, at INTEGER, cashier TEXT DEFAULT '', shift_id INTEGER)""",
        """CREATE INDEX ix_pay_order ON payment(order_id)""",
        // ── Shift / Kasir ──
        """CREATE TABLE shift (id INTEGER PRIMARY KEY AUTOINCREMENT, opened_at INTEGER, closed_at INTEGER, opened_by TEXT DEFAULT '', closed_by TEXT DEFAULT '', opening_cash INTEGER DEFAULT 0, cash_sales INTEGER DEFAULT 0, cash_in INTEGER DEFAULT 0, cash_out INTEGER DEFAULT 0, expected INTEGER DEFAULT 0, counted INTEGER DEFAULT 0, diff INTEGER DEFAULT 0, note TEXT DEFAULT '')""",
        """CREATE TABLE cash_move (id INTEGER PRIMARY KEY AUTOINCREMENT, shift_id INTEGER, kind TEXT NOT NULL, amount INTEGER NOT NULL, note TEXT DEFAULT '', at INTEGER, staff TEXT DEFAULT '')""",
        // ── Pengeluaran ──
        """CREATE TABLE expense_category (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)""",
        """CREATE TABLE expense (id INTEGER PRIMARY KEY AUTOINCREMENT, category TEXT DEFAULT '', name TEXT NOT NULL, amount INTEGER NOT NULL, at INTEGER, staff TEXT DEFAULT '', note TEXT DEFAULT '', from_drawer INTEGER DEFAULT 0, shift_id INTEGER)""",
        // ── Work time ──
        """CREATE TABLE work_time (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER NOT NULL, user_name TEXT NOT NULL, clock_in INTEGER NOT NULL, clock_out INTEGER, hourly_pay INTEGER DEFAULT 0)""",
        // ── Reservasi ──
        """CREATE TABLE reservation (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, phone TEXT DEFAULT '', guests INTEGER DEFAULT 2, table_id INTEGER, table_name TEXT DEFAULT '', at INTEGER NOT NULL, note TEXT DEFAULT '', dp INTEGER DEFAULT 0, status INTEGER DEFAULT 0)""",
        // ── Inventori ──
        """CREATE TABLE vendor (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, contact TEXT DEFAULT '', phone TEXT DEFAULT '', address TEXT DEFAULT '')""",
        """CREATE TABLE ingredient (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, unit TEXT DEFAULT 'gr', stock REAL DEFAULT 0, min_stock REAL DEFAULT 0, cost_per_unit REAL DEFAULT 0, active INTEGER DEFAULT 1)""",
        """CREATE TABLE recipe (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER, modifier_id INTEGER, ingredient_id INTEGER NOT NULL, qty REAL NOT NULL)""",
        """CREATE TABLE stock_move (id INTEGER PRIMARY KEY AUTOINCREMENT, ingredient_id INTEGER NOT NULL, kind TEXT NOT NULL, qty REAL NOT NULL, unit_cost REAL DEFAULT 0, ref TEXT DEFAULT '', note TEXT DEFAULT '', at INTEGER, staff TEXT DEFAULT '')""",
        """CREATE INDEX ix_sm_ing ON stock_move(ingredient_id)""",
        """CREATE TABLE purchase (id INTEGER PRIMARY KEY AUTOINCREMENT, vendor_id INTEGER, vendor_name TEXT DEFAULT '', at INTEGER, total INTEGER DEFAULT 0, note TEXT DEFAULT '', staff TEXT DEFAULT '', kind TEXT DEFAULT 'BELI')"""
    )

    /**
     * Builds a fresh database: all tables and indexes first, then Seed.run, which can therefore
     * rely on every table existing. The statements are issued one at a time here, with no
     * transaction of its own around them.
     */
    fun create(db: SqlDb) {
        TABLES.forEach { db.exec(it) }
        // Seeding comes only after all the DDL has run. migrate never calls it, so a database that
        // is upgraded rather than created gets no seed rows from this path.
        Seed.run(db)
    }

    /**
     * Upgrades a database from oldVersion to VERSION. The blocks are separate ifs, not else-ifs,
     * so they apply cumulatively and in order: oldVersion 1 gets the colour remap and then the new
     * column, oldVersion 2 gets only the column, and oldVersion 3 gets nothing.
     */
    fun migrate(db: SqlDb, oldVersion: Int) {
        if (oldVersion < 2) {
            // Replaces five old category colours with their new values, issuing one UPDATE per
            // pair. The WHERE compares UPPER(color) with the uppercase keys, so a stored '#b4432b'
            // also becomes '#FFAB91'. Colours outside the map, including the '#FFFFFF' default,
            // stay as they are.
            mapOf(
                "#B4432B" to "#FFAB91",
                "#C8752E" to "#FFE57F",
                "#5E7F3A" to "#B2FF59",
                "#2F6E8A" to "#80D8FF",
                "#8A5A9A" to "#FF80AB",
            ).forEach { (old, new) ->
                db.update("category", cv("color" to new), "UPPER(color)=?", arrayOf(old))
            }
        }
        if (oldVersion < 3) {
            // Adds the printer.device column that new databases already get from TABLES. It must
            // stay guarded by oldVersion < 3, because SQLite's ADD COLUMN fails when the column
            // already exists. Printer rows that already exist receive the '' default.
            db.exec("ALTER TABLE printer ADD COLUMN device TEXT DEFAULT ''")
        }
    }
}
