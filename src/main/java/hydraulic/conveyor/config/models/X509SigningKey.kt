package hydraulic.conveyor.config.models

import hydraulic.cryptography.HashShortcuts
import java.security.KeyPair
import java.security.Provider
import java.security.cert.X509Certificate

/**
 * A code signing key with its certificate chain, the signing certificate first.
 *
 * Keys held by an HSM or a cloud signing service can't leave it: their private key is a handle that only
 * [signatureProvider] can sign with. Keys in memory have no provider of their own.
 */
class X509SigningKey(
    val keyPair: KeyPair,
    val certificates: List<X509Certificate>,
    val signatureProvider: Provider? = null,
) {
    /** A hex SHA-256 of the certificates' DER encodings, in order: it changes whenever the chain does. */
    val certificatesFingerprint: String by lazy {
        // The DER encodings are hashed as one concatenated input, so reordering the chain changes
        // the result; 32 bytes give 64 hex chars.
        HashShortcuts.sha256(certificates.fold(ByteArray(0)) { all, cert -> all + cert.encoded })
            .joinToString("") { "%02x".format(it) }
    }

    /** What signs: the certificate's subject and the chain's fingerprint. Holds no secret. */
    fun summarize(): String =
        "${certificates.firstOrNull()?.subjectX500Principal ?: "no certificate"}, ${keyPair.public.algorithm} key" +
            (signatureProvider?.let { " in ${it.name}" } ?: "") + ", certificate chain $certificatesFingerprint"
}
