// Stand-in for the maker's cryptography library (hydraulic.cryptography): only the members this program calls.
package hydraulic.cryptography

import java.security.MessageDigest

/** One-call message digests. */
object HashShortcuts {
    fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
    fun sha512(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(bytes)
}

/** The SHA-1 digest of these bytes. */
fun ByteArray.sha1(): ByteArray = MessageDigest.getInstance("SHA-1").digest(this)
