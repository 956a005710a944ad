// Stand-in for the maker's utility library (hydraulic.utils.grabbag): only the members this program calls.
package hydraulic.utils.grabbag

import java.nio.ByteBuffer

object BuffersAndStreams {
    /**
     * Finds [bytes] in [buffer] between its start and its limit, whatever its position. Returns a view sharing the
     * buffer's contents, positioned at the first match, or null when there is none.
     */
    @JvmStatic
    fun findBytes(buffer: ByteBuffer, bytes: ByteArray): ByteBuffer? {
        val limit = buffer.limit()
        outer@ for (i in 0..limit - bytes.size) {
            for (j in bytes.indices) if (buffer.get(i + j) != bytes[j]) continue@outer
            return buffer.duplicate().position(i)
        }
        return null
    }
}

/** Puts the string's UTF-8 bytes followed by a zero byte. */
fun ByteBuffer.putNullTerminatedString(s: String): ByteBuffer = put(s.toByteArray(Charsets.UTF_8)).put(0)
