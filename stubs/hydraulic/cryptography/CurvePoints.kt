// Stand-in for the maker's cryptography library (hydraulic.cryptography): only the members this program calls.
package hydraulic.cryptography

import java.security.interfaces.EdECPublicKey

/** Raw encodings of elliptic curve points. */
object CurvePoints {
    /** The 32 byte encoding of an Ed25519 public key (RFC 8032): y little-endian, the lowest bit of x in the top bit. */
    fun encodeRaw(key: EdECPublicKey): ByteArray {
        val y = key.point.y.toByteArray().reversedArray()   // little-endian, maybe with a sign byte at the end
        val out = ByteArray(32)
        y.copyInto(out, 0, 0, minOf(y.size, 32))
        if (key.point.isXOdd) out[31] = (out[31].toInt() or 0x80).toByte()
        return out
    }
}
