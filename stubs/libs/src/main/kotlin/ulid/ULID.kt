// Stand-in for ulid-kotlin's ULID, which no registry reachable here serves.
// Only ULID.nextULID().toString(): 26 Crockford base-32 characters, 48-bit time then 80 random bits.
package ulid

import java.security.SecureRandom

class ULID private constructor(private val time: Long, private val random: ByteArray) {
    override fun toString(): String {
        val out = CharArray(26)
        var t = time
        for (i in 9 downTo 0) {
            out[i] = ALPHABET[(t and 31).toInt()]
            t = t shr 5
        }
        // 80 random bits as 16 characters of 5 bits
        var bits = 0
        var value = 0
        var pos = 10
        for (b in random) {
            value = (value shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                out[pos++] = ALPHABET[(value shr (bits - 5)) and 31]
                bits -= 5
            }
        }
        return String(out)
    }

    companion object {
        private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        private val random = SecureRandom()

        fun nextULID(timestamp: Long = System.currentTimeMillis()): ULID =
            ULID(timestamp, ByteArray(10).also { random.nextBytes(it) })
    }
}
