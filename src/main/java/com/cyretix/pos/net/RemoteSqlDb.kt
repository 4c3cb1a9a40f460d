package com.cyretix.pos.net

import com.cyretix.pos.data.Conflict
import com.cyretix.pos.data.Rows
import com.cyretix.pos.data.SqlDb
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * Backend klien: SqlDb yang tiap operasinya dikirim ke server LAN.
 *
 * Soket TUNGGAL dijaga lock.
 */
class RemoteSqlDb(
    val host: String,
    val port: Int,
    private val pin: String,
    private val device: String,
    private val deviceName: String,
) : SqlDb {

    private val lock = ReentrantLock()
    private var sock: Socket? = null
    private var r: BufferedReader? = null
    private var w: BufferedWriter? = null
    private var txDepth = 0
    val version = AtomicLong(-1)
    @Volatile var info: ServerInfo? = null
        private set
    /** false sampai connect() sukses; jadi false lagi saat koneksi putus. */
    @Volatile var online = false
        private set

    /** Sambung + handshake. Melempar NetException bila gagal (host tak terjangkau / PIN salah). */
    fun connect(): ServerInfo {
        lock.withLock {
            closeSocket()
            val s = try {
                // Inside apply a bare `port` would be Socket.port (0 before connecting).
                Socket().apply { connect(InetSocketAddress(host, this@RemoteSqlDb.port), 4000); soTimeout = 20000; tcpNoDelay = true }
            } catch (e: IOException) {
                online = false
                throw NetException("Server $host tidak bisa dihubungi (${e.message}). Pastikan perangkat Server menyala dan satu WiFi.")
            }
            sock = s
            r = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8))
            w = BufferedWriter(OutputStreamWriter(s.getOutputStream(), Charsets.UTF_8))
            val resp = try {
                rawCall(JSONObject().put("op", "hello").put("pin", pin).put("device", device).put("name", deviceName))
            } catch (e: Exception) { closeSocket(); throw e }
            val i = ServerInfo(resp.optString("server"), resp.optString("pkg"), resp.optBoolean("activated"), resp.optInt("trialDaysLeft"), resp.optInt("maxDevices"))
            info = i; online = true
            return i
        }
    }

    private fun closeSocket() { runCatching { sock?.close() }; sock = null; r = null; w = null }

    /** Satu panggilan tanpa reconnect (dipakai connect/transaction). Melempar IOException bila link putus. */
    private fun rawCall(o: JSONObject): JSONObject {
        val ww = w ?: throw IOException("Belum tersambung")
        val rr = r ?: throw IOException("Belum tersambung")
        Protocol.send(ww, o)
        val resp = Protocol.read(rr)
            ?: throw IOException("Server menutup koneksi")
        if (resp.has("v")) version.set(resp.getLong("v"))
        if (!resp.optBoolean("ok")) throw NetException(resp.optString("err", "Server menolak permintaan"))
        return resp
    }

    /** Panggilan 1x-jalan DENGAN reconnect: bila link putus di tengah, sambung ulang lalu coba sekali lagi. */
    private fun call(o: JSONObject): JSONObject = lock.withLock {
        try {
            if (sock == null) connect()
            rawCall(o)
        } catch (e: NetException) {
            throw e // kesalahan logika dari server — jangan retry
        } catch (e: IOException) {
            online = false; closeSocket()
            // didalam transaksi state server ada di sesi lama (hilang) — jangan auto-retry, beritahu user
            if (txDepth > 0) throw NetException("Koneksi ke server terputus. Transaksi dibatalkan, coba lagi.")
            try { connect(); rawCall(o) } catch (e2: IOException) {
                throw NetException("Koneksi ke server terputus (${e2.message}).")
            }
        }
    }

    fun ping(): Long { call(JSONObject().put("op", "ping")); return version.get() }

    override fun query(sql: String, args: Array<Any?>): Rows =
        Protocol.rows(call(JSONObject().put("op", "q").put("sql", sql).put("args", Protocol.args(args))).getJSONObject("r"))

    override fun insert(table: String, values: LinkedHashMap<String, Any?>, conflict: Conflict): Long =
        call(JSONObject().put("op", "i").put("t", table).put("vals", Protocol.vals(values)).put("c", conflict.name)).getLong("id")

    override fun update(table: String, values: LinkedHashMap<String, Any?>, where: String, args: Array<Any?>): Int =
        call(JSONObject().put("op", "u").put("t", table).put("vals", Protocol.vals(values)).put("w", where).put("args", Protocol.args(args))).getInt("n")

    override fun delete(table: String, where: String, args: Array<Any?>): Int =
        call(JSONObject().put("op", "d").put("t", table).put("w", where).put("args", Protocol.args(args))).getInt("n")

    override fun exec(sql: String, args: Array<Any?>) {
        call(JSONObject().put("op", "x").put("sql", sql).put("args", Protocol.args(args)))
    }

    override fun <T> transaction(block: () -> T): T = lock.withLock {
        if (txDepth == 0) call(JSONObject().put("op", "tb"))
        txDepth++
        try {
            val r = block()
            // Commit while the depth still counts this level: a failed commit is unwound once,
            // below, and a dropped link is not retried on a new session.
            if (txDepth == 1) call(JSONObject().put("op", "tc"))
            txDepth--
            return r
        } catch (e: Throwable) {
            txDepth--
            if (txDepth == 0) runCatching { rawCall(JSONObject().put("op", "tr")) }
            throw e
        }
    }

    override fun close() = lock.withLock { closeSocket() }

    companion object {
        /**
         * Scan LAN untuk server RyPOS (UDP broadcast). Kirim "RYPOS?" ke broadcast address tiap
         * interface + 255.255.255.255, tunggu balasan selama [timeoutMs]. Return List(nama, host).
         * NetConfig.discoveryHost() (bila diisi) menggantikan broadcast dengan satu alamat itu.
         */
        fun discover(timeoutMs: Int = 1500): List<Pair<String, String>> {
            val found = LinkedHashMap<String, String>()
            DatagramSocket().use { s ->
                s.broadcast = true
                s.soTimeout = 300
                val msg = "RYPOS?".toByteArray()
                val only = NetConfig.discoveryHost()
                val targets = mutableSetOf(InetAddress.getByName(only.ifBlank { "255.255.255.255" }))
                if (only.isBlank()) runCatching {
                    Collections.list(NetworkInterface.getNetworkInterfaces())
                        .filter { it.isUp && !it.isLoopback }
                        .flatMap { it.interfaceAddresses }
                        .mapNotNull { it.broadcast }
                        .forEach { targets.add(it) }
                }
                for (t in targets) runCatching { s.send(DatagramPacket(msg, msg.size, t, Protocol.DISCOVERY_PORT)) }
                val end = System.currentTimeMillis() + timeoutMs
                val buf = ByteArray(512)
                while (System.currentTimeMillis() < end) {
                    val p = DatagramPacket(buf, buf.size)
                    try { s.receive(p) } catch (_: SocketTimeoutException) { continue } catch (_: IOException) { break }
                    runCatching {
                        val j = JSONObject(String(p.data, 0, p.length))
                        if (j.has("rypos")) p.address.hostAddress?.let { found[it] = j.optString("name", "RyPOS") }
                    }
                }
            }
            return found.map { (host, name) -> name to host }
        }
    }
}
