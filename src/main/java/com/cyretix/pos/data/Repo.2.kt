package com.cyretix.pos.data

class Repo(
    val db: SqlDb,
    /** Kode perangkat ini — menentukan printer mana yang dipakai di perangkat ini. */
    private var deviceCode: String = ""
) {

    // ---------------------------------------------------------------- printer
    // Printer bersifat per perangkat (device milik satu perangkat), tapi device
    // kosong = printer bersama yang dipakai semua perangkat.

    fun printers(): List<Printer> =
        db.list("SELECT * FROM printer ORDER BY id") { printer(it) }

    /**
     * A null id returns null without querying.
     */
    fun printer(id: Long?): Printer? = id?.let {
        db.one("SELECT * FROM printer WHERE id=?", it) { c -> printer(c) }
    }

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
            ?: printersHere().firstOrNull { it.active && it.kind == "STRUK" }

    // ---------------------------------------------------------------- katalog

    private fun com.cyretix.pos.data.Cur.category() = Category(
        long("id"), str("name"), str("color"), int("sort"),
        longOrNull("printer_id"), bool("active")
    )

    fun categories(activeOnly: Boolean = false): List<Category> =
        db.list("SELECT * FROM category ${if (activeOnly) "WHERE active=1" else ""} ORDER BY sort, id") {
            it.category()
        }

    fun saveCategory(c: Category) = upsert("category", c.id,
        "name" to c.name, "color" to c.color, "sort" to c.sort,
        "printer_id" to c.printerId, "active" to c.active)

    /**
     * Items in the category are kept but lose their category. Doing this in one transaction means
     * the category is only deleted together with that update.
     */
    fun deleteCategory(id: Long) = db.transaction {
        db.update("item", cv("category_id" to null), "category_id=?", arrayOf(id.toString()))
        delete("category", id)
    }

    /**
     * Parses a comma-separated id list and drops pieces that are blank or not numbers, so "3,
     * 7,,x" gives [3, 7] and an empty string gives an empty list.
     */
    private fun ids(s: String) = s.split(',').mapNotNull { it.trim().toLongOrNull() }

    private fun com.cyretix.pos.data.Cur.item() = Item(
        long("id"), longOrNull("category_id"), str("name"),
        long("price"), long("price_takeaway"), long("price_delivery"), long("cost"),
        str("barcode"), bool("active"), int("sort"),
        ids(str("modifier_groups")), bool("ask_price"), bool("discountable"),
        longOrNull("printer_id"), bool("sold_out")
    )

    /**
     * Filters are combined with AND, and args must be added in the same order as their "?"
     * placeholders.
     */
    fun items(categoryId: Long? = null, activeOnly: Boolean = false, query: String = ""): List<Item> {
        val where = mutableListOf<String>(); val args = mutableListOf<Any?>()
        if (categoryId != null) { where += "category_id=?"; args += categoryId }
        if (activeOnly) where += "active=1"
        // The query matches a name substring or an exact barcode. The two args are added in the
        // same order as the two placeholders, so "kop" binds "%kop%" and then "kop".
        if (query.isNotBlank()) { where += "(name LIKE ? OR barcode=?)"; args += "%$query%"; args += query }
        // With no filters there is no WHERE clause, so every item is returned.
        val w = if (where.isEmpty()) "" else "WHERE " + where.joinToString(" AND ")
        return db.list("SELECT * FROM item $w ORDER BY sort, name", *args.toTypedArray()) { it.item() }
    }

    fun item(id: Long): Item? = db.one("SELECT * FROM item WHERE id=?", id) { it.item() }

    /**
     * Modifier group ids are stored as one comma-joined string, such as [2, 5] becoming "2,5",
     * which ids() splits back when the row is read.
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
        // Only the sold_out column changes, and the item's other fields stay as they are.
        db.update("item", cv("sold_out" to soldOut), "id=?", arrayOf(id.toString()))
    }

    /**
     * Recipe rows for the item are removed in the same transaction as the item itself.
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
     * The group's modifiers are deleted together with the group.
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
     * Recipe rows that point at the modifier are removed before the modifier is deleted.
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

    fun saveNote(n: QuickNote) = upsert("quick_note", n.id, "kind" to n.kind, "text" to n.text)
    fun deleteNote(id: Long) = delete("quick_note", id)

    // ------------------------------------------------------------- pembayaran

    private fun com.cyretix.pos.data.Cur.method() = PaymentMethod(
        long("id"), str("name"), int("type"), bool("open_drawer"), bool("active"), int("sort")
    )

    fun paymentMethods(activeOnly: Boolean = false): List<PaymentMethod> =
        db.list("SELECT * FROM payment_method ${if (activeOnly) "WHERE active=1" else ""} ORDER BY sort, id") {
            it.method()
        }

    fun savePaymentMethod(m: PaymentMethod) = upsert("payment_method", m.id,
        "name" to m.name, "type" to m.type, "open_drawer" to m.openDrawer,
        "active" to m.active, "sort" to m.sort)

    fun deletePaymentMethod(id: Long) = delete("payment_method", id)

    // -------------------------------------------------------------- diskon

    private fun com.cyretix.pos.data.Cur.discount() = Discount(
        long("id"), str("name"), int("kind"), long("value"), int("scope"),
        bool("auto"), str("days"), str("start_time"), str("end_time"),
        ids(str("item_ids")), bool("active")
    )

}
