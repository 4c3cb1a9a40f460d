package com.cyretix.pos.net

import com.cyretix.pos.data.Rows
import java.io.BufferedReader
import java.io.BufferedWriter
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Branch LAN RPC: newline-delimited JSON over TCP.
 */
object Protocol {
    const val PORT = 47123
    const val DISCOVERY_PORT = 47124
    const val VERSION = 1

    // ---- framing: one JSON object per '\n' line ----
    fun send(w: BufferedWriter, o: JSONObject) { w.write(o.toString()); w.write("\n"); w.flush() }
    /**
     * Returns null at end of stream; a line that is not valid JSON throws.
     */
    fun read(r: BufferedReader): JSONObject? = r.readLine()?.let(::JSONObject)

    // ---- value codec: JSON collapses Long/Int/Double, so numbers are normalised
    // back the same way on both ends (DB values in, JSON-parsed values out).
    fun norm(v: Any?): Any? = when (v) {
        null, JSONObject.NULL -> null
        is Int -> v.toLong()
        is Long -> v
        is Double, is Float -> (v as Number).toDouble()
        // a whole-number BigDecimal (e.g. 20.0) becomes a Long, otherwise a Double
        is BigDecimal -> if (v.stripTrailingZeros().scale() <= 0) v.toLong() else v.toDouble()
        is Number -> v.toLong() // BigInteger etc
        is Boolean -> if (v) 1L else 0L   // booleans become 0/1 integers
        else -> v.toString()
    }

    fun args(a: Array<Any?>) = JSONArray().also { arr -> a.forEach { arr.put(enc(it)) } }
    /**
     * A missing array yields no arguments.
     */
    fun args(j: JSONArray?): Array<Any?> =
        if (j == null) emptyArray() else Array(j.length()) { norm(j.opt(it)) }

    /**
     * Mirrors norm on the sending side so both ends see the same types: Boolean becomes 0/1, Int a
     * Long, Float a Double, and any other type travels as its toString text.
     */
    private fun enc(v: Any?): Any = when (v) {
        // JSONObject.NULL rather than null, so a null value keeps its key in vals and its slot in
        // arrays.
        null -> JSONObject.NULL
        is Boolean -> if (v) 1L else 0L
        is Int -> v.toLong()
        is Float -> v.toDouble()
        is Long, is Double, is String -> v
        else -> v.toString()
    }

    // values map — key -> scalar
    fun vals(v: LinkedHashMap<String, Any?>) = JSONObject().also { o -> v.forEach { (k, x) -> o.put(k, enc(x)) } }
    fun vals(j: JSONObject): LinkedHashMap<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        j.keys().forEach { k -> m[k] = norm(j.opt(k)) }
        return m
    }

    // ---- Rows codec ----
    fun rows(r: Rows) = JSONObject()
        .put("cols", JSONArray(r.cols))
        .put("rows", JSONArray().also { arr -> r.data.forEach { row -> arr.put(JSONArray().also { a -> row.forEach { a.put(enc(it)) } }) } })

    fun rows(j: JSONObject): Rows {
        val a = j.getJSONArray("cols")
        val cols = (0 until a.length()).map { a.getString(it) }
        val ra = j.getJSONArray("rows")
        val data = (0 until ra.length()).map { i ->
            val r = ra.getJSONArray(i)
            // Row width comes from each row's own array; it is not checked against the column
            // count.
            Array(r.length()) { norm(r.opt(it)) }
        }
        return Rows(cols, data)
    }
}
