// Stand-in for the maker's cryptography library (hydraulic.cryptography): only the members this program calls.
package hydraulic.cryptography

import org.bouncycastle.asn1.ASN1String
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x500.style.IETFUtils
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.ContentSigner
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import java.math.BigInteger
import java.security.KeyPair
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Date
import javax.security.auth.x500.X500Principal

/** Certificate signing requests and self-signed certificates for code signing keys. */
object CodeSigningCertificates {
    /** Self-signed certificates are valid from [RootEntropy.DERIVED_KEYS_CREATED] until this time. */
    val SELF_SIGNED_VALID_UNTIL: Instant = Instant.parse("2100-01-01T00:00:00Z")

    /**
     * A PKCS#10 certificate signing request (DER) for [keyPair], naming [subject] (an X.500 name such as
     * `CN=NotSpecified`, most specific part first as in RFC 4514).
     */
    fun signingRequest(keyPair: KeyPair, subject: String): ByteArray =
        JcaPKCS10CertificationRequestBuilder(X500Principal(subject), keyPair.public)
            .build(contentSigner(keyPair.private)).encoded

    /**
     * A self-signed code signing certificate for [keyPair] naming [subject]. It depends only on its inputs, with a
     * serial number taken from a hash of the subject and the key, so the same key and subject give the same
     * certificate every time.
     */
    fun selfSigned(keyPair: KeyPair, subject: String, validFrom: Instant = RootEntropy.DERIVED_KEYS_CREATED): X509Certificate {
        val name = X500Principal(subject)
        val serial = BigInteger(1, HashShortcuts.sha256(name.encoded + keyPair.public.encoded).copyOf(16))
        val holder = JcaX509v3CertificateBuilder(name, serial, Date.from(validFrom), Date.from(SELF_SIGNED_VALID_UNTIL), name, keyPair.public)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(false))
            .addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature))
            .addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning))
            .build(contentSigner(keyPair.private))
        return JcaX509CertificateConverter().getCertificate(holder)
    }

    internal fun signatureAlgorithm(key: PrivateKey) = when (key.algorithm) {
        "RSA" -> "SHA256withRSA"
        "EC" -> "SHA256withECDSA"
        else -> key.algorithm   // Ed25519, Ed448
    }

    private fun contentSigner(key: PrivateKey): ContentSigner = JcaContentSignerBuilder(signatureAlgorithm(key)).build(key)
}

/** The value of the first [component] (such as `CN` or `O`) of this certificate's subject. */
fun X509Certificate.getSubjectNameComponent(component: String): String =
    getSubjectNameComponentOrNull(X500Name.getInstance(subjectX500Principal.encoded), component)
        ?: throw IllegalArgumentException("The certificate subject $subjectX500Principal has no $component.")

/** The value of the first [component] (such as `CN` or `O`) of [name], or null if it has none. */
fun getSubjectNameComponentOrNull(name: X500Name, component: String): String? {
    val value = name.getRDNs(BCStyle.INSTANCE.attrNameToOID(component)).firstOrNull()?.first?.value ?: return null
    return if (value is ASN1String) value.string else IETFUtils.valueToString(value)
}
