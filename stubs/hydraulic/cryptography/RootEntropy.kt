// Stand-in for the maker's cryptography library (hydraulic.cryptography): only the members this program calls.
package hydraulic.cryptography

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.EdECPrivateKeySpec
import java.security.spec.NamedParameterSpec
import java.security.spec.RSAPrivateCrtKeySpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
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
 *
 * Every signing key is derived from it, one per [Purpose]: an HMAC-SHA256 of the entropy over the purpose's label
 * is the Ed25519 seed, or seeds the byte stream RSA primes are drawn from, so the same entropy always gives the same
 * keys.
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

    /** What a derived key is for. Each purpose has its own label, algorithm and size: changing one changes its keys. */
    enum class Purpose(internal val label: String, internal val rsaBits: Int?) {
        /** RSA 2048, the key Apple certifies for Developer ID code signing. */
        APPLE_CODE_SIGNING("apple-code-signing", 2048),
        /** RSA 3072, the smallest size certificate authorities accept for code signing. */
        WINDOWS_CODE_SIGNING("windows-code-signing", 3072),
        /** Ed25519, for Sparkle update signatures. */
        SPARKLE("sparkle-ed25519", null),
        /** RSA 3072, for the OpenPGP key that signs the apt repository. */
        LINUX_PGP("linux-pgp", 3072),
    }

    private val derivedKeys = ConcurrentHashMap<Purpose, KeyPair>()

    /** The key pair for [purpose]. The keys are JCA (JDK) keys: RSA CRT keys, or Ed25519 EdEC keys. */
    fun deriveKeyPair(purpose: Purpose): KeyPair = derivedKeys.computeIfAbsent(purpose) {
        val seed = hmac(bytes, "conveyor derived key: ${purpose.label}".toByteArray())
        if (purpose.rsaBits != null) deriveRSAKeyPair(seed, purpose.rsaBits) else deriveEd25519KeyPair(seed)
    }

    /** The OpenPGP signer for the Linux packages and apt repository, its key certified for [userId]. */
    fun derivePGPSigner(userId: String): PGPClearSigner =
        PGPClearSigner(deriveKeyPair(Purpose.LINUX_PGP), userId, Date.from(DERIVED_KEYS_CREATED))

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

        /**
         * The creation time given to everything derived that records one (the OpenPGP key, the start of self-signed
         * certificates' validity), so that derived keys and certificates don't change from one run to the next.
         */
        @JvmField
        val DERIVED_KEYS_CREATED: Instant = Instant.parse("2020-01-01T00:00:00Z")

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

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

        /**
         * RSA with e = 65537 and primes p > q of half the size each: each prime is the first prime above a number
         * drawn from the seed's stream (its top two bits set), drawn again if p - 1 is a multiple of e.
         * d is e's inverse modulo lcm(p - 1, q - 1).
         */
        private fun deriveRSAKeyPair(seed: ByteArray, bits: Int): KeyPair {
            val random = DeterministicRandom(seed)
            val e = BigInteger.valueOf(65537)
            fun prime(): BigInteger {
                while (true) {
                    val start = BigInteger(1, ByteArray(bits / 16).also { random.nextBytes(it) }).setBit(bits / 2 - 1).setBit(bits / 2 - 2)
                    val p = start.nextProbablePrime()
                    if (p.bitLength() == bits / 2 && p.mod(e) != BigInteger.ONE) return p
                }
            }
            var p = prime()
            var q = prime()
            while (q == p) q = prime()
            if (p < q) p = q.also { q = p }
            val n = p * q
            val p1 = p - BigInteger.ONE
            val q1 = q - BigInteger.ONE
            val d = e.modInverse(p1 * q1 / p1.gcd(q1))
            val factory = KeyFactory.getInstance("RSA")
            return KeyPair(
                factory.generatePublic(RSAPublicKeySpec(n, e)),
                factory.generatePrivate(RSAPrivateCrtKeySpec(n, e, d, p, q, d.mod(p1), d.mod(q1), q.modInverse(p)))
            )
        }

        private fun deriveEd25519KeyPair(seed: ByteArray): KeyPair {
            val factory = KeyFactory.getInstance("Ed25519")
            val public = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(Ed25519PrivateKeyParameters(seed).generatePublicKey())
            return KeyPair(
                factory.generatePublic(X509EncodedKeySpec(public.encoded)),
                factory.generatePrivate(EdECPrivateKeySpec(NamedParameterSpec.ED25519, seed))
            )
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

/** An endless byte stream, HMAC-SHA256 of a counter under [seed]: the same seed always gives the same bytes. */
private class DeterministicRandom(seed: ByteArray) {
    private val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(seed, "HmacSHA256")) }
    private var counter = 0L
    private var block = ByteArray(0)
    private var used = 0

    fun nextBytes(bytes: ByteArray) {
        for (i in bytes.indices) {
            if (used == block.size) {
                block = mac.doFinal(ByteBuffer.allocate(8).putLong(counter++).array())
                used = 0
            }
            bytes[i] = block[used++]
        }
    }
}
