/*
 * Encodes and decodes Bech32 text: a prefix, the separator '1', then 5-bit values written with a
 * 32-character alphabet and closed by six checksum values. encode appends createChecksum's output,
 * and decode checks the whole value list with verifyChecksum, then drops those six values. Both
 * checksum paths run polymod over hrpExpand of the prefix followed by the data. convertBits
 * regroups values between bit widths, such as 8-bit bytes and 5-bit values.
 */
package ai.dalravex.companion.runtime.local

internal object Bech32 {
    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"

    /**
     * Each data value must be 0..31, since it indexes CHARSET directly.
     */
    fun encode(hrp: String, data: List<Byte>): String {
        val checksum = createChecksum(hrp, data)
        val combined = data + checksum
        return hrp + "1" + combined.joinToString("") { CHARSET[it.toInt()].toString() }
    }

    fun decode(text: String): Decoded? {
        val separator = text.lastIndexOf('1')
        // The last '1' is taken because the prefix may contain '1'. The prefix must be non-empty,
        // and at least six characters must follow the separator.
        if (separator <= 0 || separator + 7 > text.length) return null
        val hrp = text.substring(0, separator)
        // Any character outside CHARSET, uppercase included, makes decode return null through the
        // non-local return.
        val values = text.substring(separator + 1).map { CHARSET.indexOf(it).takeIf { index -> index >= 0 } ?: return null }.map { it.toByte() }
        if (!verifyChecksum(hrp, values)) return null
        return Decoded(hrp = hrp, data = values.dropLast(6))
    }

    private fun hrpExpand(hrp: String): List<Byte> {
        // For 'a' (code 97) this yields 3 in the high part and 1 in the low part.
        return hrp.map { (it.code shr 5).toByte() } + listOf(0.toByte()) + hrp.map { (it.code and 31).toByte() }
    }

    // BCH checksum over 5-bit values using the Bech32 generator constants.
    private fun polymod(values: List<Byte>): Int {
        val generator = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
        var chk = 1
        values.forEach { value ->
            val top = chk ushr 25
            // top keeps bits 25..29 from before the shift, and each set bit folds in the matching
            // generator entry.
            chk = ((chk and 0x1ffffff) shl 5) xor value.toInt()
            for (i in 0 until 5) {
                if (((top ushr i) and 1) != 0) chk = chk xor generator[i]
            }
        }
        return chk
    }

    private fun verifyChecksum(hrp: String, data: List<Byte>): Boolean = polymod(hrpExpand(hrp) + data) == 1

    private fun createChecksum(hrp: String, data: List<Byte>): List<Byte> {
        // Six zeros reserve the checksum's place, so polymod over data plus checksum comes out as
        // 1.
        val values = hrpExpand(hrp) + data + List(6) { 0 }.map { it.toByte() }
        val mod = polymod(values) xor 1
        // Splits the 30-bit mod into six 5-bit values, most significant first: it=0 takes bits
        // 25..29 and it=5 takes bits 0..4.
        return (0 until 6).map { (mod shr (5 * (5 - it))) and 31 }.map { it.toByte() }
    }

    data class Decoded(val hrp: String, val data: List<Byte>)
}

/**
 * Regroups values of fromBits bits into values of toBits bits (BIP-173 convertbits). With pad the
 * last group is zero-filled; without it, leftover bits that are too many or not zero give an empty
 * list, which callers reject by its length.
 */
internal fun convertBits(data: List<Byte>, fromBits: Int, toBits: Int, pad: Boolean): List<Byte> {
    val maxValue = (1 shl toBits) - 1
    // The accumulator keeps only enough low bits for the pending remainder plus one new value.
    val maxAccumulator = (1 shl (fromBits + toBits - 1)) - 1
    var accumulator = 0
    var bits = 0
    val result = mutableListOf<Byte>()
    for (byte in data) {
        val value = byte.toInt() and 0xff
        if (value shr fromBits != 0) return emptyList()
        accumulator = ((accumulator shl fromBits) or value) and maxAccumulator
        bits += fromBits
        while (bits >= toBits) {
            bits -= toBits
            // For 8 to 5 bits with the single byte 0xFF, this emits 31 and leaves 3 bits; padding
            // then adds (255 shl 2) and 31, which is 28.
            result += ((accumulator shr bits) and maxValue).toByte()
        }
    }
    if (pad) {
        if (bits > 0) result += ((accumulator shl (toBits - bits)) and maxValue).toByte()
    } else if (bits >= fromBits || ((accumulator shl (toBits - bits)) and maxValue) != 0) {
        return emptyList()
    }
    return result
}
