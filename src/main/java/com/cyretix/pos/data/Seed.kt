/*
 * Fills a database with sample restaurant data: settings, PIN users, role permissions, tables,
 * modifiers, categories, menu items, notes, payment methods, discounts, member types, expense
 * categories, a vendor, ingredients and recipes. Every row is added through db.insert. The ids it
 * returns for groups, categories and items are kept in locals and reused as foreign keys in later
 * inserts. So the order of sections matters: modifier groups and categories come before items, and
 * items come before discounts and recipes that point to them.
 */
package com.cyretix.pos.data

/** Data contoh awal untuk database. */
object Seed {
    /**
     * Settings are stored as string key/value rows, so numeric values such as tax_rate "10" or
     * delivery_fee "10000" are written as text.
     */
    fun run(db: SqlDb) {
        // Toko
        listOf(
            "name" to "Restoran Saya", "address" to "Jl. Contoh No. 1, Jakarta",
            "phone" to "0812-0000-0000",
            "footer" to "Terima kasih atas kunjungan Anda\nSampai jumpa kembali!",
            "tax_name" to "PB1", "tax_rate" to "10", "tax_included" to "0",
            "service_rate" to "5", "service_dine_in_only" to "1",
            "rounding_unit" to "100", "rounding_mode" to "0",
            "delivery_fee" to "10000", "auto_print_receipt" to "1",
            "auto_kitchen" to "1", "require_shift" to "1", "auto_backup" to "1"
        ).forEach { (k, v) -> db.insert("setting", cv("k" to k, "v" to v)) }

        // Pengguna
        listOf("Owner" to "1234" to Role.OWNER, "Kasir" to "1111" to Role.KASIR,
               "Pelayan" to "2222" to Role.PELAYAN, "Dapur" to "3333" to Role.DAPUR)
            .forEach { (np, r) -> db.insert("users", cv(
                "name" to np.first, "pin" to np.second, "role" to r.name, "hourly_pay" to 15000L)) }

        // Izin default per role
        listOf(Role.KASIR to listOf(Perm.ORDER, Perm.DISCOUNT, Perm.PAYMENT, Perm.REPRINT,
                Perm.OPEN_DRAWER, Perm.CASH_SHIFT, Perm.EXPENSE, Perm.CUSTOMER, Perm.RESERVATION, Perm.KDS),
            Role.PELAYAN to listOf(Perm.ORDER, Perm.RESERVATION, Perm.KDS),
            Role.DAPUR to listOf(Perm.KDS)).forEach { (r, ps) ->
            ps.forEach { p -> db.insert("role_perm", cv("role" to r.name, "perm" to p.name)) }
        }

        // Meja
        // A group's sort comes from its position in this list, so the groups show Indoor, Teras,
        // VIP.
        listOf("Indoor" to 10, "Teras" to 6, "VIP" to 2).forEachIndexed { gi, (name, count) ->
            val gid = db.insert("table_group", cv("name" to name, "sort" to gi))
            // The prefix joins the table number, so Teras gives T1..T6, VIP gives VIP1 and VIP2,
            // and Indoor gives plain 1..10. Table sort starts at 1, while group sort starts at 0.
            val pref = when (name) { "VIP" -> "VIP"; "Teras" -> "T"; else -> "" }
            // VIP tables get 10 seats and all other tables get 4.
            for (n in 1..count) db.insert("dining_table", cv(
                "group_id" to gid, "name" to "$pref$n",
                "seats" to (if (name == "VIP") 10 else 4), "sort" to n))
        }

        // Grup modifier
        val mgLevel = group(db, "Level Pedas", 1, 1,
            listOf("Tidak pedas" to 0L, "Sedang" to 0L, "Pedas" to 0L, "Extra pedas" to 2_000L))
        // Unlike Level Pedas, which passes min 1 and max 1, Gula and Es pass min 0.
        val mgSugar = group(db, "Gula", 0, 1,
            listOf("Normal" to 0L, "Less sugar" to 0L, "Tanpa gula" to 0L))
        val mgIce = group(db, "Es", 0, 1,
            listOf("Normal" to 0L, "Sedikit es" to 0L, "Tanpa es / hangat" to 0L))
        // Tambahan is the only group that passes max 3, and all its options carry a price.
        val mgExtra = group(db, "Tambahan", 0, 3,
            listOf("Telur ceplok" to 5_000L, "Kerupuk" to 3_000L, "Nasi tambah" to 6_000L))

        // Kategori
        fun cat(name: String, color: String, sort: Int): Long =
            db.insert("category", cv("name" to name, "color" to color, "sort" to sort))
        // These ids fill M.c, so each menu item points at one of these category rows.
        val catMakanan = cat("Makanan", "#FFAB91", 0)
        val catBakar = cat("Bakar & Goreng", "#FFE57F", 1)
        val catSayur = cat("Sayur & Sop", "#B2FF59", 2)
        val catMinum = cat("Minuman", "#80D8FF", 3)
        val catCamilan = cat("Camilan", "#FF80AB", 4)

        // M holds one menu row: c is the category id, n the name, p the price, cost the cost and
        // mg a comma-joined string of modifier group ids. For example, ids 1 and 4 give "1,4", and
        // an empty string means no modifiers.
        data class M(val c: Long, val n: String, val p: Long, val cost: Long, val mg: String)
        // Position in this list matters. It becomes the item sort, and it is the index that rec()
        // and minumIds use to look up ids.
        val menu = listOf(
            M(catMakanan, "Nasi Goreng Spesial", 32_000, 11_000, "$mgLevel,$mgExtra"),
            M(catMakanan, "Mie Goreng Jawa", 28_000, 9_500, "$mgLevel,$mgExtra"),
            M(catMakanan, "Nasi Liwet Komplit", 38_000, 15_000, "$mgExtra"),
            M(catMakanan, "Nasi Putih", 6_000, 1_500, ""),
            M(catBakar, "Ayam Bakar Madu", 35_000, 14_000, "$mgLevel,$mgExtra"),
            M(catBakar, "Ayam Penyet Sambal Bawang", 30_000, 12_000, "$mgLevel,$mgExtra"),
            M(catBakar, "Iga Bakar", 65_000, 30_000, "$mgLevel"),
            M(catBakar, "Gurame Asam Manis", 85_000, 38_000, "$mgLevel"),
            M(catSayur, "Sop Buntut", 75_000, 35_000, ""),
            M(catSayur, "Cah Kangkung Terasi", 22_000, 6_000, "$mgLevel"),
            M(catSayur, "Tahu Telor", 25_000, 8_000, ""),
            M(catMinum, "Es Teh Manis", 8_000, 1_500, "$mgSugar,$mgIce"),
            M(catMinum, "Es Jeruk", 12_000, 3_500, "$mgSugar,$mgIce"),
            M(catMinum, "Kopi Susu Gula Aren", 22_000, 7_000, "$mgSugar,$mgIce"),
            M(catMinum, "Jus Alpukat", 20_000, 8_000, "$mgSugar,$mgIce"),
            M(catMinum, "Air Mineral", 6_000, 2_500, ""),
            M(catCamilan, "Pisang Goreng Keju", 18_000, 6_000, ""),
            M(catCamilan, "Kentang Goreng", 20_000, 7_000, ""),
            M(catCamilan, "Tempe Mendoan", 15_000, 4_000, "$mgLevel")
        )
        // The delivery price adds 10% rounded down to a whole thousand by integer division. For
        // 32_000, 3_200/1000 = 3, so the result is 35_000. For 6_000, 600/1000 = 0, so delivery
        // stays at 6_000. ids lines up index-for-index with menu.
        val ids = menu.mapIndexed { i, m -> db.insert("item", cv(
            "category_id" to m.c, "name" to m.n, "price" to m.p,
            "price_takeaway" to m.p, "price_delivery" to (m.p + m.p / 10 / 1000 * 1000),
            "cost" to m.cost, "sort" to i, "modifier_groups" to m.mg)) }

        // Catatan cepat dapur & pembatalan
        listOf("Jangan pakai bawang", "Sambal dipisah", "Kuah dipisah", "Matang sekali",
            "Bungkus").forEach { db.insert("quick_note", cv("kind" to "DAPUR", "text" to it)) }
        // Rows share one table, and kind separates kitchen notes (DAPUR) from void reasons (VOID).
        listOf("Salah input", "Pelanggan batal", "Menu habis", "Terlalu lama")
            .forEach { db.insert("quick_note", cv("kind" to "VOID", "text" to it)) }

        // Metode pembayaran
        listOf(
            Triple("Tunai", PayType.CASH, true), Triple("QRIS", PayType.NONCASH, false),
            Triple("Debit", PayType.NONCASH, false), Triple("Kartu Kredit", PayType.NONCASH, false),
            Triple("Transfer Bank", PayType.NONCASH, false), Triple("GoFood", PayType.NONCASH, false),
            Triple("GrabFood", PayType.NONCASH, false), Triple("ShopeeFood", PayType.NONCASH, false),
            Triple("Deposit Member", PayType.DEPOSIT, false), Triple("Poin Member", PayType.POINTS, false)
        ).forEachIndexed { i, (n, t, d) -> db.insert("payment_method", cv(
            "name" to n, "type" to t, "open_drawer" to d, "sort" to i)) }

        // Diskon
        db.insert("discount", cv("name" to "Diskon 10%", "kind" to 0, "value" to 10L, "scope" to 0))
        // The rows named as percentages use kind 0 with values 10 and 25. This fixed-amount row
        // uses kind 1 with 10_000.
        db.insert("discount", cv("name" to "Potongan Rp10.000", "kind" to 1, "value" to 10_000L, "scope" to 0))
        db.insert("discount", cv("name" to "Diskon Karyawan 25%", "kind" to 0, "value" to 25L, "scope" to 0))
        // Picks menu entries whose category is Minuman (indexes 11 to 15) and maps each index
        // through ids. This yields a comma-joined id list such as "12,13,14,15,16" when ids run
        // from 1.
        val minumIds = menu.withIndex().filter { it.value.c == catMinum }
            .joinToString(",") { ids[it.index].toString() }
        // This is the only discount with scope 1, auto 1, days, a time window and an item list.
        // The other three pass scope 0 and no item_ids.
        db.insert("discount", cv("name" to "Happy Hour Minuman 20%", "kind" to 0, "value" to 20L,
            "scope" to 1, "auto" to 1, "days" to "12345", "start_time" to "14:00",
            "end_time" to "17:00", "item_ids" to minumIds))

        // Tipe member
        db.insert("member_type", cv("name" to "Silver", "discount_pct" to 0, "earn_per" to 10_000L, "point_value" to 100L))
        // Gold differs from Silver only in discount_pct. Both pass earn_per 10_000 and point_value
        // 100.
        db.insert("member_type", cv("name" to "Gold", "discount_pct" to 5, "earn_per" to 10_000L, "point_value" to 100L))

        // Kategori pengeluaran & pemasok
        listOf("Bahan baku", "Gas & listrik", "Gaji", "Sewa", "Kebersihan", "Lain-lain")
            .forEach { db.insert("expense_category", cv("name" to it)) }
        db.insert("vendor", cv("name" to "Pasar Induk", "contact" to "Pak Budi",
            "phone" to "0812-1111-2222"))

        // Bahan baku & resep
        fun ing(n: String, u: String, s: Double, min: Double, c: Double): Long =
            db.insert("ingredient", cv("name" to n, "unit" to u, "stock" to s,
                "min_stock" to min, "cost_per_unit" to c))
        // Stock, min_stock and cost_per_unit are numbers in the unit given next to the name. For
        // example, Beras holds 25_000 gr with a minimum of 5_000.
        val beras = ing("Beras", "gr", 25_000.0, 5_000.0, 14.0)
        val telur = ing("Telur", "pcs", 60.0, 15.0, 2_200.0)
        val ayam = ing("Ayam potong", "pcs", 40.0, 10.0, 9_000.0)
        val minyak = ing("Minyak goreng", "ml", 10_000.0, 2_000.0, 18.0)
        val teh = ing("Teh celup", "pcs", 100.0, 20.0, 300.0)
        val gula = ing("Gula pasir", "gr", 5_000.0, 1_000.0, 16.0)
        // itemIdx is a position in the menu list, not a database id. Reordering the menu silently
        // moves these recipes onto other items.
        fun rec(itemIdx: Int, i: Long, q: Double) =
            db.insert("recipe", cv("item_id" to ids[itemIdx], "ingredient_id" to i, "qty" to q))
        // Index 0 is Nasi Goreng Spesial, and qty uses the ingredient's unit: 150 gr rice, 1 egg
        // and 20 ml oil.
        rec(0, beras, 150.0); rec(0, telur, 1.0); rec(0, minyak, 20.0)
        // Index 3 is Nasi Putih, and 4 and 5 are the two chicken dishes.
        rec(3, beras, 120.0)
        rec(4, ayam, 1.0); rec(4, minyak, 30.0)
        rec(5, ayam, 1.0); rec(5, minyak, 40.0)
        // Index 11 is Es Teh Manis, with 1 tea bag and 20 gr sugar.
        rec(11, teh, 1.0); rec(11, gula, 20.0)
    }

    /** Membuat grup modifier beserta pilihannya, mengembalikan id grup. */
    private fun group(db: SqlDb, name: String, min: Int, max: Int,
                      mods: List<Pair<String, Long>>): Long {
        // The group row is inserted first so that its id can serve as group_id for each option.
        val g = db.insert("modifier_group", cv("name" to name, "min_sel" to min, "max_sel" to max))
        // Option sort is its position in mods, starting at 0.
        mods.forEachIndexed { i, (m, p) -> db.insert("modifier", cv(
            "group_id" to g, "name" to m, "price" to p, "sort" to i)) }
        // The caller puts this id into an item's modifier_groups string.
        return g
    }
}
