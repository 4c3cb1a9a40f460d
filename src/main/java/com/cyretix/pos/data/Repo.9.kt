package com.cyretix.pos.data

class Repo(private val db: SqlDb) {

    private fun reportSum(p: String, col: String): Long =
        db.scalarLong("SELECT SUM($col) FROM orders o WHERE $p")

    data class PurchaseLine(val ingredient: Ingredient, val qty: Double, val unitCost: Double)

    /** รายงานสรุป */
    data class Report(
        val from: Long, val to: Long,
        val orders: Long, val guests: Long,
        val gross: Long,          // ยอดขายรวม
        val itemDisc: Long,
        val subtotal: Long, val discount: Long, val service: Long,
        val tax: Long, val delivery: Long, val rounding: Long, val total: Long,
        val cost: Long,           // ต้นทุน
        val voidCount: Long, val voidAmount: Long, val voidItems: List<Row>,
        val expenses: Long,
        val byPayment: List<Row>, val byItem: List<Row>, val byCategory: List<Row>,
        val byType: List<Row>, val byStaff: List<Row>, val byHour: List<Row>,
        val byDay: List<Row>,
        val byExpense: List<Row>,
        val labor: Long,
    ) {
        // Service, tax, delivery and rounding are left out of profit.
        val grossProfit: Long get() = subtotal - discount - cost
        val netProfit: Long get() = grossProfit - expenses - labor
        // Zero orders gives 0 instead of dividing by zero; integer division truncates, so total
        // 1000 over 3 orders is 333.
        val avgPerOrder: Long get() = if (orders > 0) total / orders else 0
    }

    data class KitchenTicket(val order: Order, val items: List<OrderItem>)

    companion object {
        /** ช่วงเวลา [ต้น, ท้าย] ตั้งแต่ต้นวันของ t ไปอีก days วัน */
        fun dayRange(t: Long, days: Int = 1): Pair<Long, Long> {
            // Midnight is taken in the default time zone.
            val c = java.util.Calendar.getInstance().apply { timeInMillis = t
                set(java.util.Calendar.HOUR_OF_DAY, 0)
                set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0)
                set(java.util.Calendar.MILLISECOND, 0) }
            val from = c.timeInMillis
            c.add(java.util.Calendar.DAY_OF_MONTH, days)
            // End is inclusive, one millisecond before the next day starts; days=1 gives
            // 00:00:00.000 to 23:59:59.999 of that day.
            return from to (c.timeInMillis - 1)
        }

        /**
         * A missing or non-numeric value reads as 0.
         */
        private fun Map<String, String>.companyLong(k: String): Long = this[k]?.toLongOrNull() ?: 0L
        private fun MutableMap<Long, Double>.addStock(ing: Long, q: Double) {
            put(ing, (this[ing] ?: 0.0) + q)
        }
    }
}
