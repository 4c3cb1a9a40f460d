/*
 * Builds printer command bytes and ASCII-only text through chained calls that each return the same
 * builder. The constructor writes a fixed prefix, so every buffer starts with it. Layout helpers
 * wrap or pad by character count against width, then emit rows through line and text, which pass
 * all text through clean. Callers finish with bytes.
 */
package com.cyretix.pos.print

import java.io.ByteArrayOutputStream
import java.text.Normalizer

/**
 * ESC/POS byte builder. Text is reduced to printable ASCII before it is written.
 */
class EscPos(val width: Int) {
    private val out = ByteArrayOutputStream()
    init { raw(0x1B, 0x40) }

    fun raw(vararg b: Int): EscPos { b.forEach { out.write(it) }; return this }

    fun align(center: Boolean = false, right: Boolean = false): EscPos =
        raw(0x1B, 0x61, if (center) 1 else if (right) 2 else 0)

    fun bold(on: Boolean): EscPos = raw(0x1B, 0x45, if (on) 1 else 0)
    /**
     * big and tall write the same command with different values, so the last call wins and
     * big(false) also clears tall.
     */
    fun big(on: Boolean): EscPos = raw(0x1D, 0x21, if (on) 0x11 else 0)
    fun tall(on: Boolean): EscPos = raw(0x1D, 0x21, if (on) 0x01 else 0)

    fun text(s: String): EscPos { out.write(clean(s).toByteArray(Charsets.US_ASCII)); return this }
    fun line(s: String = ""): EscPos { text(s); return raw(0x0A) }

    fun center(s: String, bold: Boolean = false, big: Boolean = false): EscPos {
        align(true); bold(bold); big(big)
        // Big text gets half the characters per row, so a width of 48 wraps at 24.
        val w = if (big) width / 2 else width
        wrap(s, w).forEach { line(it) }
        big(false); bold(false); align(false)
        return this
    }

    fun divider(ch: Char = '-') = line(ch.toString().repeat(width))

    /** Left + right aligned on a row; left text wraps if it doesn't fit */
    fun lr(left: String, right: String, w: Int = width): EscPos {
        // Left text keeps at least 8 columns even when right is long. With w 32 and right "12.50",
        // room is 26, and a last part "Coffee" then gets a gap of 32-6-5=21 spaces.
        val room = maxOf(w - right.length - 1, 8)
        val parts = wrap(left, room)
        parts.forEachIndexed { i, p ->
            if (i == parts.lastIndex) {
                val gap = maxOf(w - p.length - right.length, 1)
                line(p + " ".repeat(gap) + right)
            } else line(p)
        }
        return this
    }

    fun feed(n: Int = 3): EscPos = raw(0x1B, 0x64, n)
    fun cut(): EscPos = feed(4).raw(0x1D, 0x56, 0x42, 0x00)
    /** Open the cash drawer (pulse pin 2). */
    fun drawer(): EscPos = raw(0x1B, 0x70, 0x00, 0x19, 0xFA)
    fun bytes(): ByteArray = out.toByteArray()

    companion object {
        /** Greedy word wrap by character count */
        fun wrap(s: String, w: Int): List<String> {
            // A zero or negative width returns the string unchanged and uncleaned.
            if (w <= 0) return listOf(s)
            val out = ArrayList<String>()
            for (para in clean(s).split('\n')) {
                var line = ""
                for (wordRaw in para.split(' ')) {
                    var word = wordRaw
                    // Words longer than w are cut into w-sized chunks, so wrap("ab cdefgh", 4)
                    // gives "ab", "cdef", "gh".
                    while (word.length > w) {
                        if (line.isNotEmpty()) { out.add(line); line = "" }
                        out.add(word.take(w)); word = word.drop(w)
                    }
                    line = if (line.isEmpty()) word
                        else if (line.length + 1 + word.length <= w) "$line $word"
                        else { out.add(line); word }
                }
                out.add(line)
            }
            return out
        }

        /** Map typographic symbols to ASCII, strip diacritics and drop any other non-ASCII characters. */
        fun clean(s: String): String {
            return s
                .replace('—', '-').replace('–', '-').replace('·', '.').replace('×', 'x')
                .replace('’', '\'').replace('“', '"').replace('”', '"').replace('•', '*')
                .let { Normalizer.normalize(it, Normalizer.Form.NFD).replace(Regex("[^\\x0A\\x20-\\x7E]"), "") }
        }
    }
}
