/*
 * Rewrites a JSON document from one stream to another in a single pass, trimming each object in a
 * root array down to the fields named in keep when keep is set. copy handles a BOM and the root
 * token, then passes arrays to list, a root object to container, and anything else straight to a
 * raw drain. list sends objects to item and everything else to value, which dispatches to
 * stringBody, container or scalar; these write to dst, or only consume when dst is null. Parse
 * errors raise the private Malformed exception, and the unread input is then copied raw behind
 * what was already written.
 */
package live.tronix.tv.lists

import java.io.InputStream
import java.io.OutputStream

/**
 * Streaming JSON filter:
 *
 *  - a root array is streamed element by element; when [keep] is non-null,
 *    object elements are re-emitted with only the fields named in [keep]
 *  - any other root is copied through unchanged
 *  - input and output go through 64 KB buffers
 *
 * Any structural anomaly (truncation, an unexpected token) drains the remaining
 * input verbatim. [copy] returns the number of array elements written, or -1
 * when the root is not an array.
 */
class JsonListFilter(private val keep: Set<String>?) {
    /**
     * Raw bytes of the key most recently read by readKey, quotes and escapes included; keyByte
     * doubles it when full, and it is shared by every copy call on this instance.
     */
    private var key = ByteArray(64)
    private var keyLen = 0

    /**
     * Whitespace after any BOM is consumed and not written, whatever the root. Only the array case
     * sets a count, so a copied or drained root object still returns -1. The finally block flushes
     * buffered output even when an exception escapes, but it closes neither stream.
     */
    fun copy(input: InputStream, output: OutputStream): Int {
        val src = ByteReader(input)
        val dst = Out(output)
        var result = -1
        try {
            skipBom(src, dst)
            skipWs(src)
            if (src.peek() == '['.code) {
                result = list(src, dst)
            } else if (src.peek() == '{'.code) {
                // single object: copied through as-is
                try {
                    container(src, dst)
                } catch (_: Malformed) {
                    src.drainTo(dst)
                }
            } else {
                src.drainTo(dst)
            }
        } finally {
            dst.flush()
        }
        return result
    }

    /**
     * Writes its own commas, so whitespace between elements is dropped. Example: "[ 1 , 2 ]"
     * becomes "[1,2]" and returns 2. "[1,]" becomes "[1]", because after the comma the loop sees
     * ']' and breaks.
     */
    private fun list(src: ByteReader, dst: Out): Int {
        src.next() // '['
        dst.write('['.code)
        var total = 0
        try {
            while (true) {
                skipWs(src)
                val p = src.peek()
                // The input ended before ']': the count so far is returned, and no closing bracket
                // is written.
                if (p == -1) return total
                if (p == ']'.code) break
                if (total > 0) dst.write(','.code)
                // Only objects are trimmed; strings, arrays and scalars are copied whole even when
                // keep is set.
                if (keep != null && src.peek() == '{'.code) item(src, dst, keep) else value(src, dst)
                total++
                skipWs(src)
                val n = src.next()
                if (n == -1) return total
                if (n == ','.code) continue
                if (n == ']'.code) {
                    dst.write(n)
                    return total
                }
                // From this byte on, the output matches the input.
                dst.write(n) // unexpected token: emit and bail to drain
                src.drainTo(dst)
                return total
            }
            src.next() // ']'
            dst.write(']'.code)
        } catch (_: Malformed) {
            // truncated or malformed element: keep what was written, drain the rest
            src.drainTo(dst)
        }
        return total
    }

    /**
     * A field is kept when keep contains its decoded name, but the raw key bytes are written with
     * their escapes intact; skipped fields are consumed by value with a null sink. Example: with
     * keep {"id"}, {"id":1,"x":[2]} gives {"id":1}, and an object with no kept field gives {}.
     */
    private fun item(src: ByteReader, dst: Out, keep: Set<String>) {
        src.next() // '{'
        dst.write('{'.code)
        skipWs(src)
        if (src.peek() == '}'.code) {
            src.next()
            dst.write('}'.code)
            return
        }
        var wrote = 0
        while (true) {
            skipWs(src)
            if (src.peek() != '"'.code) throw Malformed()
            readKey(src)
            skipWs(src)
            if (src.next() != ':'.code) throw Malformed()
            skipWs(src)
            if (keep.contains(keyName())) {
                if (wrote++ > 0) dst.write(','.code)
                dst.write(key, 0, keyLen)
                dst.write(':'.code)
                value(src, dst)
            } else {
                value(src, null)
            }
            skipWs(src)
            when (src.next()) {
                ','.code -> Unit
                '}'.code -> {
                    dst.write('}'.code)
                    return
                }
                else -> throw Malformed()
            }
        }
    }

    /**
     * The caller has already seen the opening quote. A byte after a backslash is stored without
     * being tested, so an escaped quote does not end the key.
     */
    private fun readKey(src: ByteReader) {
        keyLen = 0
        keyByte(src.next()) // opening quote
        while (true) {
            val c = src.next()
            if (c < 0) throw Malformed()
            keyByte(c)
            if (c == '"'.code) return
            if (c == '\\'.code) {
                val e = src.next()
                if (e < 0) throw Malformed()
                keyByte(e)
            }
        }
    }

    private fun keyByte(c: Int) {
        if (keyLen == key.size) key = key.copyOf(key.size * 2)
        key[keyLen++] = c.toByte()
    }

    // key holds the raw bytes including quotes; unescape only when a
    // backslash is present between them
    private fun keyName(): String {
        // readKey always stores both quotes, so keyLen is at least 2 and only the quotes are
        // excluded here.
        val hasEscape = (1 until keyLen - 1).any { key[it] == '\\'.code.toByte() }
        val s = String(key, 1, keyLen - 2, Charsets.UTF_8)
        return if (hasEscape) unescape(s) else s
    }

    /**
     * Peeks without consuming, except for a string, whose quote is taken here because stringBody
     * starts inside the string.
     */
    private fun value(src: ByteReader, dst: Out?) {
        when (val p = src.peek()) {
            -1 -> throw Malformed()
            '"'.code -> {
                src.next()
                dst?.write('"'.code)
                stringBody(src, dst)
            }
            '{'.code, '['.code -> container(src, dst)
            else -> scalar(src, dst)
        }
    }

    private fun stringBody(src: ByteReader, dst: Out?) {
        while (true) {
            val c = src.next()
            if (c < 0) throw Malformed()
            if (c == '"'.code) {
                dst?.write(c)
                return
            }
            if (c == '\\'.code) {
                val e = src.next()
                if (e < 0) throw Malformed()
                // valid JSON escapes are copied verbatim; any other escaped
                // character is emitted bare (control characters as \u00XX)
                if (e < 0x80 && JSON_ESCAPES.indexOf(e.toChar()) >= 0) {
                    dst?.write(c)
                    dst?.write(e)
                } else {
                    writeChar(e, dst)
                }
            } else {
                writeChar(c, dst)
            }
        }
    }

    private fun writeChar(c: Int, dst: Out?) {
        if (dst == null) return
        if (c < 0x20) {
            dst.write('\\'.code)
            dst.write('u'.code)
            dst.write('0'.code)
            dst.write('0'.code)
            dst.write(HEX[c shr 4].code)
            dst.write(HEX[c and 0xF].code)
        } else {
            dst.write(c)
        }
    }

    /**
     * Starts on the opening bracket, which callers only peek at, and counts brackets of either
     * kind without pairing them. Strings go through stringBody so that brackets inside them leave
     * depth unchanged, which also rewrites their control characters and unknown escapes, even in a
     * root object.
     */
    private fun container(src: ByteReader, dst: Out?) {
        var depth = 0
        while (true) {
            val c = src.next()
            if (c < 0) throw Malformed()
            dst?.write(c)
            when (c) {
                '"'.code -> stringBody(src, dst)
                '{'.code, '['.code -> depth++
                '}'.code, ']'.code -> {
                    depth--
                    if (depth == 0) return
                }
            }
        }
    }

    /**
     * Takes any bytes up to a comma, closing bracket, whitespace or end of input, without checking
     * for a number or literal; an empty run, as with two commas in a row, is Malformed.
     */
    private fun scalar(src: ByteReader, dst: Out?) {
        var any = false
        while (true) {
            val p = src.peek()
            if (p < 0 || p == ','.code || p == ']'.code || p == '}'.code || isWs(p)) break
            src.next()
            dst?.write(p)
            any = true
        }
        if (!any) throw Malformed()
    }

    private fun skipWs(src: ByteReader) {
        while (isWs(src.peek())) src.next()
    }

    // Consume a leading UTF-8 BOM so root-token detection sees the real bytes.
    // A partial BOM prefix that is not a full BOM is replayed verbatim.
    private fun skipBom(src: ByteReader, dst: Out) {
        if (src.peek() != 0xEF) return
        src.next()
        if (src.peek() != 0xBB) {
            dst.write(0xEF)
            return
        }
        src.next()
        if (src.peek() != 0xBF) {
            dst.write(0xEF)
            dst.write(0xBB)
            return
        }
        src.next() // BOM consumed
    }

    private class Malformed : Exception()

    /**
     * peek refills only once every buffered byte is consumed, and a zero-byte read is retried. At
     * end of stream the buffer is emptied and -1 returned; later peeks call read again instead of
     * remembering the end.
     */
    private class ByteReader(private val src: InputStream) {
        private val buf = ByteArray(BUFFER)
        private var pos = 0
        private var end = 0

        fun peek(): Int {
            if (pos < end) return buf[pos].toInt() and 0xFF
            while (true) {
                val n = src.read(buf, 0, buf.size)
                if (n == 0) continue
                pos = 0
                end = if (n < 0) 0 else n
                return if (n < 0) -1 else buf[0].toInt() and 0xFF
            }
        }

        fun next(): Int {
            val c = peek()
            if (c >= 0) pos++
            return c
        }

        /**
         * Writes the unread buffered bytes first so that none are lost.
         */
        fun drainTo(out: Out) {
            if (pos < end) out.write(buf, pos, end - pos)
            pos = 0
            end = 0
            while (true) {
                val n = src.read(buf, 0, buf.size)
                if (n < 0) return
                if (n > 0) out.write(buf, 0, n)
            }
        }
    }

    /**
     * An array at least as large as the buffer is written directly after the queued bytes are
     * spilled, so output order always matches call order.
     */
    private class Out(private val dst: OutputStream) {
        private val buf = ByteArray(BUFFER)
        private var count = 0

        fun write(b: Int) {
            if (count == buf.size) spill()
            buf[count++] = b.toByte()
        }

        fun write(src: ByteArray, off: Int, len: Int) {
            if (len >= buf.size) {
                spill()
                dst.write(src, off, len)
            } else {
                if (count + len > buf.size) spill()
                System.arraycopy(src, off, buf, count, len)
                count += len
            }
        }

        fun flush() {
            spill()
            dst.flush()
        }

        private fun spill() {
            if (count > 0) dst.write(buf, 0, count)
            count = 0
        }
    }

    companion object {
        private const val BUFFER = 64 * 1024
        /**
         * Escapes that stringBody keeps as written; after any other escaped byte the backslash is
         * dropped.
         */
        private const val JSON_ESCAPES = "\"\\/bfnrtu"
        private const val HEX = "0123456789abcdef"

        private fun isWs(c: Int) = c == ' '.code || c == 0x09 || c == 0x0A || c == 0x0D

        // decodes JSON escapes in a key; a malformed \u escape leaves a
        // literal 'u' and the following characters as they are
        internal fun unescape(s: String): String {
            val out = StringBuilder(s.length)
            var i = 0
            while (i < s.length) {
                val c = s[i++]
                // A trailing lone backslash is appended as it is.
                if (c != '\\' || i >= s.length) {
                    out.append(c)
                    continue
                }
                when (val e = s[i++]) {
                    '"', '\\', '/' -> out.append(e)
                    'b' -> out.append('\b')
                    'f' -> out.append('\u000C')
                    'n' -> out.append('\n')
                    'r' -> out.append('\r')
                    't' -> out.append('\t')
                    'u' -> {
                        // Fewer than four characters remain: the u is kept, and later iterations
                        // copy what follows.
                        if (i + 4 > s.length) {
                            out.append('u')
                        } else {
                            val cp = s.substring(i, i + 4).toIntOrNull(16)
                            if (cp != null) {
                                out.append(cp.toChar())
                                i += 4
                            } else {
                                out.append('u')
                            }
                        }
                    }
                    else -> out.append(e)
                }
            }
            return out.toString()
        }
    }
}
