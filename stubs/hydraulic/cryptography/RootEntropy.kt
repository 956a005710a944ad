// Stand-in for the maker's cryptography library (hydraulic.cryptography): only the members this program calls.
package hydraulic.cryptography

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * The secret every signing key is derived from: 32 random bytes.
 *
 * It is written as words of three or four letters, each carrying 11 bits. The bytes behind the words are
 * a format byte, the entropy (encrypted with AES-GCM under a key stretched from the passphrase and the
 * salt when there is a passphrase) and a two byte checksum.
 */
class RootEntropy(private val bytes: ByteArray) {
    init {
        require(bytes.size == SIZE) { "Root entropy must be $SIZE bytes" }
    }

    /** A copy of the raw entropy. */
    val entropy: ByteArray get() = bytes.clone()

    /** Encodes this entropy as words, encrypted with [passphrase] and [salt] when a passphrase is given. */
    fun toWords(passphrase: String?, salt: String): String {
        val body = if (passphrase == null) {
            byteArrayOf(PLAIN) + bytes
        } else {
            val iv = ByteArray(IV_SIZE).also { SecureRandom().nextBytes(it) }
            byteArrayOf(ENCRYPTED) + iv + cipher(Cipher.ENCRYPT_MODE, passphrase, salt, iv).doFinal(bytes)
        }
        return encodeWords(body + checksum(body))
    }

    override fun equals(other: Any?) = other is RootEntropy && MessageDigest.isEqual(bytes, other.bytes)
    override fun hashCode() = bytes.contentHashCode()
    override fun toString() = "RootEntropy(<secret>)"

    /** The words could not be read as root entropy. */
    class FormatException(message: String) : Exception(message)

    companion object {
        const val SIZE = 32
        private const val IV_SIZE = 12
        private const val PLAIN: Byte = 0
        private const val ENCRYPTED: Byte = 1
        private const val CONSONANTS = "bcdfghjklmnprstv"
        private val VOWELS = listOf("a", "e", "i", "o", "u", "y", "ai", "ou")

        /** All 2048 words, each an index of 11 bits: consonant, vowel(s), consonant. */
        private val WORDS: List<String> = CONSONANTS.flatMap { a -> VOWELS.flatMap { v -> CONSONANTS.map { b -> "$a$v$b" } } }
        private val INDEX: Map<String, Int> = WORDS.withIndex().associate { it.value to it.index }

        @JvmStatic
        fun generate(): RootEntropy = RootEntropy(ByteArray(SIZE).also { SecureRandom.getInstanceStrong().nextBytes(it) })

        /**
         * Reads [words] as written by [toWords] with the same [salt].
         *
         * @throws CryptographicFiles.PasswordException if the words are encrypted and [passphrase] is missing or wrong.
         * @throws FormatException if the words are not root entropy.
         */
        @JvmStatic
        fun parse(words: String, passphrase: String?, salt: String): RootEntropy {
            val all = decodeWords(words)
            if (all.size < 3) throw FormatException("The root key is too short.")
            val body = all.copyOfRange(0, all.size - 2)
            if (!all.copyOfRange(all.size - 2, all.size).contentEquals(checksum(body)))
                throw FormatException("The root key words are damaged: the checksum doesn't match.")
            return when (body[0]) {
                PLAIN -> {
                    if (body.size != 1 + SIZE) throw FormatException("The root key has the wrong length.")
                    RootEntropy(body.copyOfRange(1, body.size))
                }
                ENCRYPTED -> {
                    if (body.size != 1 + IV_SIZE + SIZE + 16) throw FormatException("The root key has the wrong length.")
                    if (passphrase == null) throw CryptographicFiles.PasswordException("The root key is protected by a passphrase, but none was given.")
                    val iv = body.copyOfRange(1, 1 + IV_SIZE)
                    try {
                        RootEntropy(cipher(Cipher.DECRYPT_MODE, passphrase, salt, iv).doFinal(body, 1 + IV_SIZE, body.size - 1 - IV_SIZE))
                    } catch (e: AEADBadTagException) {
                        throw CryptographicFiles.PasswordException("The passphrase for the root key is wrong.", e)
                    }
                }
                else -> throw FormatException("The root key is in an unknown format (${body[0]}).")
            }
        }

        /** [parse] with the salt this program uses. */
        @JvmStatic
        fun decode(encoded: String, passphrase: String?): RootEntropy = parse(encoded, passphrase, "conveyor")

        private fun cipher(mode: Int, passphrase: String, salt: String, iv: ByteArray): Cipher {
            val spec = PBEKeySpec(passphrase.toCharArray(), salt.toByteArray() + iv, 100_000, 256)
            val key = SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
            return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, iv)) }
        }

        private fun checksum(body: ByteArray) = MessageDigest.getInstance("SHA-256").digest(body).copyOf(2)

        private fun encodeWords(data: ByteArray): String {
            val words = ArrayList<String>()
            var acc = 0
            var bits = 0
            for (b in data) {
                acc = (acc shl 8) or (b.toInt() and 0xFF)
                bits += 8
                while (bits >= 11) {
                    bits -= 11
                    words += WORDS[(acc shr bits) and 0x7FF]
                }
                acc = acc and ((1 shl bits) - 1)
            }
            if (bits > 0) words += WORDS[(acc shl (11 - bits)) and 0x7FF]
            return words.joinToString(" ")
        }

        private fun decodeWords(text: String): ByteArray {
            val out = ByteBuffer.allocate(text.length * 2)
            var acc = 0
            var bits = 0
            for (word in text.trim().lowercase().split(Regex("\\s+"))) {
                val index = INDEX[word] ?: throw FormatException("'$word' is not a root key word.")
                acc = (acc shl 11) or index
                bits += 11
                while (bits >= 8) {
                    bits -= 8
                    out.put((acc shr bits).toByte())
                }
                acc = acc and ((1 shl bits) - 1)
            }
            return ByteArray(out.position()).also { out.flip().get(it) }
        }
    }
}
