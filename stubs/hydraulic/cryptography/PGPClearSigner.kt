// Stand-in for the maker's cryptography library (hydraulic.cryptography): only the members this program calls.
package hydraulic.cryptography

import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.BCPGOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair
import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.util.Date

/**
 * Signs text with an OpenPGP key in the cleartext signature framework (RFC 4880 §7), as `gpg --clearsign` does
 * and as apt reads `InRelease` files.
 *
 * The key is made from an RSA [keyPair] with [creationTime], and certified for [userId]; the certification carries
 * the key's creation time too, so the same inputs always give the same public key block.
 */
class PGPClearSigner(keyPair: KeyPair, userId: String, creationTime: Date) {
    private val keyPair = JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, keyPair, creationTime)

    private val keyRings = run {
        val selfSignature = PGPSignatureSubpacketGenerator().apply {
            setSignatureCreationTime(false, creationTime)
            setKeyFlags(false, KeyFlags.CERTIFY_OTHER or KeyFlags.SIGN_DATA)
            setPreferredHashAlgorithms(false, intArrayOf(HashAlgorithmTags.SHA512, HashAlgorithmTags.SHA256))
            setPrimaryUserID(false, true)
        }.generate()
        val sha1 = JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1)
        PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, this.keyPair, userId, sha1, selfSignature, null,
            JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA512), null)
    }

    /** The public key, ASCII armoured, for `gpg --import` or apt's keyrings. */
    val publicKeyText: String = armour { keyRings.generatePublicKeyRing().encode(it) }

    /** The secret key, unprotected and ASCII armoured, for `gpg --import`. */
    fun exportSecretKey(): String = armour { keyRings.generateSecretKeyRing().encode(it) }

    /**
     * [text] with a cleartext signature. Lines may end in LF or CRLF; as gpg does, a final line break is not part of
     * the signed text, and trailing spaces and tabs on each line are not signed.
     */
    fun clearSign(text: String): String {
        val lines = text.removeSuffix("\n").split("\n").map { it.removeSuffix("\r") }
        val generator = PGPSignatureGenerator(JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA512), keyPair.publicKey)
        generator.init(PGPSignature.CANONICAL_TEXT_DOCUMENT, keyPair.privateKey)
        generator.setHashedSubpackets(PGPSignatureSubpacketGenerator().apply {
            setSignatureCreationTime(false, Date())
            setIssuerFingerprint(false, keyPair.publicKey)
        }.generate())
        generator.setUnhashedSubpackets(PGPSignatureSubpacketGenerator().apply { setIssuerKeyID(false, keyPair.keyID) }.generate())
        generator.update(lines.joinToString("\r\n") { it.trimEnd(' ', '\t') }.toByteArray())

        val out = ByteArrayOutputStream()
        val armoured = ArmoredOutputStream.builder().clearHeaders().build(out)
        armoured.beginClearText(HashAlgorithmTags.SHA512)
        // The stream escapes lines that start with a dash ("- -").
        for (line in lines) armoured.write((line + "\n").toByteArray())
        armoured.endClearText()
        BCPGOutputStream(armoured).use { generator.generate().encode(it) }
        return out.toString(Charsets.UTF_8)
    }

    private fun armour(write: (ArmoredOutputStream) -> Unit): String {
        val out = ByteArrayOutputStream()
        ArmoredOutputStream.builder().clearHeaders().build(out).use(write)
        return out.toString(Charsets.UTF_8)
    }
}
