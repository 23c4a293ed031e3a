/*
 * Reads the leading bytes of a CIA file: the section sizes, the TMD signature type, the title ID
 * and the content chunk records. If the title passes every check, it lays out where each present
 * content goes in a CCI image. parse returns a Plan whose Parts give each content's offset in the
 * CIA, its size and its output offset. buildHeader then turns that Plan into the 16 KB NCSD header
 * that precedes the contents. Every field parse reads must lie within the given array, and any
 * failed check or exception yields null.
 */
package me.seldebex.fastdl

/**
 * Parse a CIA (signatures + ticket + TMD) and plan its CCI (NCSD) conversion.
 * All offsets absolute. Little-endian length fields, big-endian TID/record bytes.
 */
object CiaConverter {

    const val HEAD_FETCH = 128L * 1024
    /**
     * The first content is written at this output offset, right after the header that buildHeader
     * produces at exactly this size.
     */
    const val HEADER_REGION = 0x4000L   // NCSD header area (zeros)
    /**
     * The NCSD header counts sizes and offsets in units of this many bytes.
     */
    const val MEDIA = 0x200L

    class Part(val index: Int, val ciaOff: Long, val size: Long, val outOff: Long) {
        /**
         * The part's end in the output, padded to a whole media unit; the last part's value
         * becomes the CCI size.
         */
        val outEnd: Long get() = outOff + alignUp(size, MEDIA)
    }

    class Plan(val titleId: Long, val parts: List<Part>, val cciSize: Long)

    /**
     * Rounds x up to a multiple of a; e.g. alignUp(0x2020, 64) = 0x2040.
     */
    private fun alignUp(x: Long, a: Long) = ((x + a - 1) / a) * a
    private fun le32(d: ByteArray, o: Int): Long =
        (d[o].toLong() and 0xff) or ((d[o + 1].toLong() and 0xff) shl 8) or
            ((d[o + 2].toLong() and 0xff) shl 16) or ((d[o + 3].toLong() and 0xff) shl 24)
    private fun le64(d: ByteArray, o: Int): Long = le32(d, o) or (le32(d, o + 4) shl 32)
    private fun be32(d: ByteArray, o: Int): Int =
        ((d[o].toInt() and 0xff) shl 24) or ((d[o + 1].toInt() and 0xff) shl 16) or
            ((d[o + 2].toInt() and 0xff) shl 8) or (d[o + 3].toInt() and 0xff)
    private fun be16(d: ByteArray, o: Int): Int =
        ((d[o].toInt() and 0xff) shl 8) or (d[o + 1].toInt() and 0xff)
    /**
     * The low word is masked so that its sign bit cannot spill into the upper 32 bits.
     */
    private fun be64(d: ByteArray, o: Int): Long = (be32(d, o).toLong() shl 32) or
        (be32(d, o + 4).toLong() and 0xffffffffL)

    /** null when the header is malformed or the title isn't 0004-prefixed */
    fun parse(head: ByteArray): Plan? = try {
        if (head.size < 64) null else {
            val hdrSize = le32(head, 0)
            val certSize = le32(head, 8)
            val tikSize = le32(head, 12)
            val tmdSize = le32(head, 16)
            val contentSize = le64(head, 24)
            // These caps reject garbage sizes before any offsets are derived from them.
            if (hdrSize <= 0 || hdrSize > 0x2020L || certSize > (1 shl 20) ||
                tikSize > (1 shl 16) || tmdSize > (1 shl 20)) null else {
                val tikOff = alignUp(hdrSize, 64) + alignUp(certSize, 64)
                val tmdOff = tikOff + alignUp(tikSize, 64)
                // Sections follow each other on 64-byte boundaries. E.g. hdr 0x2020, cert 0xA00,
                // tik 0x350, tmd 0xB34 gives tikOff 0x2A40, tmdOff 0x2DC0 and contentOff 0x3900.
                val contentOff = tmdOff + alignUp(tmdSize, 64)
                if (tmdOff + 4 > head.size) null else {
                    val sig = be32(head, tmdOff.toInt())
                    // The signature type sets how many signature bytes come before the fixed TMD
                    // block. An unknown type returns null from parse itself.
                    val sigLen = when (sig) {
                        0x10000, 0x10003 -> 512          // RSA-4096
                        0x10001, 0x10004 -> 256          // RSA-2048
                        0x10002, 0x10005 -> 60 + 64      // ECDSA, then 0x40 of padding
                        else -> return null
                    }
                    // E.g. RSA-2048: 256+4 = 260 rounds up to 320, so the fixed block starts 0x140
                    // past tmdOff.
                    val fixOff = tmdOff + alignUp(sigLen + 4L, 64)   // fixed TMD block
                    if (fixOff + 160 > head.size) null else {
                        // The title ID sits at 76 and the content count at 158 within the fixed
                        // block. The 48-byte chunk records begin 2500 bytes into it.
                        val titleId = be64(head, (fixOff + 76).toInt())
                        val count = be16(head, (fixOff + 158).toInt())
                        val chunksOff = fixOff + 2500
                        // A zero count, or records that run past the end of the supplied bytes,
                        // yields null.
                        if (count !in 1..0x10000 || chunksOff + count * 48L > head.size) null else {
                            class Rec(val index: Int, val type: Int, val size: Long, val present: Boolean)
                            val recs = (0 until count).map { i ->
                                val r = (chunksOff + i * 48L).toInt()
                                val idx = be16(head, r + 4)
                                /**
                                 * The presence bit for index idx is in byte 32 + idx/8, most
                                 * significant bit first; e.g. idx 1 tests 0x40 of byte 32. A byte
                                 * beyond the array counts as absent.
                                 */
                                val bitmapByte = (idx ushr 3) + 32
                                Rec(idx, be16(head, r + 6),
                                    be64(head, r + 8),
                                    bitmapByte < head.size &&
                                        (head[bitmapByte].toInt() and (0x80 shr (idx and 7))) != 0)
                            }
                            // 0004-prefixed titles only
                            if (titleId ushr 32 != 0x00040000L) null
                            else {
                                // Only contents flagged in the presence bitmap are kept, ordered
                                // by their content index.
                                val inCia = recs.filter { it.present }.sortedBy { it.index }
                                // CCI provides slots 0..7 only (NCSD partition table)
                                if (inCia.isEmpty() || inCia.last().index > 7) null else if (inCia.any { (it.type and 1) != 0 || it.size <= 0 })
                                    null // encrypted content or bad record
                                else if (inCia.sumOf { it.size } > contentSize) null
                                else {
                                    // In the CIA, contents are read back to back from contentOff.
                                    // In the output, each part starts on a 0x4000 boundary. E.g. a
                                    // 0x12345-byte part at 0x4000 ends at 0x16345, so the next one
                                    // starts at 0x18000.
                                    var ciaOff = contentOff
                                    var outOff = HEADER_REGION
                                    val parts = inCia.map { r ->
                                        Part(r.index, ciaOff, r.size, outOff).also {
                                            ciaOff += r.size
                                            outOff = alignUp(alignUp(outOff + r.size, MEDIA), 0x4000L)
                                        }
                                    }
                                    // The CCI ends at the last part's media-aligned end, not at
                                    // the next 0x4000 boundary.
                                    Plan(titleId, parts, parts.last().outEnd)
                                }
                            }
                        }
                    }
                }
            }
        }
    } catch (e: Exception) { null }

    /** 16 KB NCSD header: magic, media units, titleId, partition table. All else zero. */
    fun buildHeader(plan: Plan): ByteArray {
        // Zero-filled; only the magic, the size, the title ID and the partition slots are set
        // below.
        val h = ByteArray(HEADER_REGION.toInt())
        h[0x100] = 'N'.code.toByte(); h[0x101] = 'C'.code.toByte()
        h[0x102] = 'S'.code.toByte(); h[0x103] = 'D'.code.toByte()
        fun put32(o: Int, v: Long) {
            h[o] = (v and 0xff).toByte(); h[o + 1] = ((v shr 8) and 0xff).toByte()
            h[o + 2] = ((v shr 16) and 0xff).toByte(); h[o + 3] = ((v shr 24) and 0xff).toByte()
        }
        // E.g. a cciSize of 0x18000 is 0xC0 media units.
        put32(0x104, plan.cciSize / MEDIA)          // media size
        // The title ID is written as two little-endian words, low half first.
        put32(0x108, plan.titleId and 0xffffffffL)  // media id, little-endian
        put32(0x10C, (plan.titleId ushr 32))
        // The slot is the part's content index, so a missing content leaves its slot empty.
        for (p in plan.parts) {
            // Each slot is 8 bytes starting at 0x120: the offset, then the padded length, both in
            // media units; e.g. slot 1 begins at 0x128.
            put32(0x120 + p.index * 8, p.outOff / MEDIA)
            put32(0x120 + p.index * 8 + 4, alignUp(p.size, MEDIA) / MEDIA)
        }
        return h
    }
}
