package hydraulic.conveyor.mac

import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.HTTP

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import org.bouncycastle.asn1.ASN1IA5String
import org.bouncycastle.asn1.x509.AccessDescription
import org.bouncycastle.asn1.x509.AuthorityInformationAccess
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.tinylog.kotlin.Logger

/**
 * Completes the certificate chain of an Apple developer certificate, which is embedded in code signatures. The
 * certificates file holds only the developer certificate, so the issuers are fetched from the addresses the
 * certificates themselves give (the CA Issuers entry of their Authority Information Access extension).
 */
object AppleCertificateUtilities {
    /**
     * Lazy, so no client is built when the issuers are passed in. NORMAL redirects never go from
     * HTTPS to HTTP.
     */
    private val http by lazy { HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build() }

    /**
     * The intermediate certificate that issued [certificate] and the root certificate that issued the intermediate,
     * taken from [issuers] when given, else fetched.
     */
    fun getPath(certificate: X509Certificate, issuers: Collection<X509Certificate>?): Pair<X509Certificate, X509Certificate> {
        // Exactly two levels are resolved. A chain with more intermediates fails the root check
        // below.
        val intermediate = issuerOf(certificate, issuers)
        val root = issuerOf(intermediate, issuers)
        // A root is recognised by being self-issued. Its own signature isn't checked, only that it
        // signed the intermediate.
        UserError.verify(root.subjectX500Principal == root.issuerX500Principal,
            "The certificate chain of ${certificate.subjectX500Principal} doesn't end in a root certificate after one intermediate: " +
                    "${root.subjectX500Principal} is issued by ${root.issuerX500Principal}.")
        return intermediate to root
    }

    private fun issuerOf(certificate: X509Certificate, issuers: Collection<X509Certificate>?): X509Certificate {
        // Given issuers mean no network access. Without them, a certificate lacking the extension
        // yields no candidates and so a UserError.
        val candidates = issuers ?: caIssuersURLs(certificate).flatMap { download(it) }
        // A matching name isn't enough; the signature must verify too, so a certificate with the
        // same name but another key is passed over.
        return candidates.firstOrNull { it.subjectX500Principal == certificate.issuerX500Principal && signed(it, certificate) }
            ?: throw UserError("Could not find the certificate of ${certificate.issuerX500Principal}, the issuer of ${certificate.subjectX500Principal}" +
                    if (issuers == null) " (looked up from its Authority Information Access extension)." else ".")
    }

    /**
     * Any failure counts as "not the issuer", including a wrong key type or an unsupported
     * algorithm.
     */
    private fun signed(issuer: X509Certificate, certificate: X509Certificate) = try {
        certificate.verify(issuer.publicKey)
        true
    } catch (e: Exception) {
        false
    }

    private fun caIssuersURLs(certificate: X509Certificate): List<URI> {
        // getExtensionValue returns the value wrapped in an OCTET STRING, which
        // parseExtensionValue unwraps.
        val extension = certificate.getExtensionValue(Extension.authorityInfoAccess.id) ?: return emptyList()
        return AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(extension)).accessDescriptions
            .filter { it.accessMethod == AccessDescription.id_ad_caIssuers && it.accessLocation.tagNo == GeneralName.uniformResourceIdentifier }
            .map { URI((it.accessLocation.name as ASN1IA5String).string) }
    }

    /** The certificates at [url], DER or PEM encoded. */
    private fun download(url: URI): List<X509Certificate> {
        Logger.debug { "Fetching issuer certificate from $url" }
        val response = http.send(HTTP.httpRequest(url).GET().build(), HttpResponse.BodyHandlers.ofInputStream())
        return response.body().use { body ->
            if (response.statusCode() != 200) throw UserError("Could not fetch the certificate at $url (HTTP ${response.statusCode()}).")
            // generateCertificates reads DER or PEM, and a file may hold several certificates.
            CertificateFactory.getInstance("X.509").generateCertificates(body).filterIsInstance<X509Certificate>()
        }
    }
}
