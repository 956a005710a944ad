/*
 * Loads root certificates from files, then builds a PKIX certificate path from a supplied set of
 * certificates up to one of those roots. Roots are read once at construction, and each buildPath
 * call creates fresh anchors and parameters. The supplied certificates are the only store searched
 * for the end-entity and any intermediates. Path-building failures are rethrown as
 * UnableToBuildCertPathException with a user-facing message.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.cryptography.CryptographicFiles

import java.nio.file.Path
import java.security.InvalidAlgorithmParameterException
import java.security.cert.CertPathBuilderException
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import java.time.OffsetDateTime
import java.util.Date

class WindowsCertificatePathVerifier(rootPaths: List<Path>) {
    /**
     * single() throws unless each file yields exactly one certificate.
     */
    private val roots = rootPaths.map { CryptographicFiles.loadCertificatesFrom(it, null).single() as X509Certificate }

    fun buildPath(certs: List<X509Certificate>, verifyAtTime: OffsetDateTime? = null): List<X509Certificate> {
        val selector = X509CertSelector().apply {
            // -2 restricts the selector to end-entity certificates only,
            // so the end-entity is identified unambiguously.
            basicConstraints = -2
        }
        // Null name constraints put no extra restriction on the anchors.
        val trustAnchors = roots.map { TrustAnchor(it, null) }.toSet()

        val params = PKIXBuilderParameters(trustAnchors, selector).apply {
            addCertStore(
                CertStore.getInstance(
                    "Collection",
                    CollectionCertStoreParameters(certs)
                )
            )
            // Verify the path as of the given time, if one is given, rather than as of today
            date = verifyAtTime?.toInstant()?.let { Date.from(it) }
            // No code here fetches CRLs, so revocation checking is disabled
            isRevocationEnabled = false
        }

        val result = try {
            // pathBuilder is the shared PKIX CertPathBuilder declared alongside the task.
            pathBuilder.build(params) as PKIXCertPathBuilderResult
        } catch (e: InvalidAlgorithmParameterException) {
            throw UnableToBuildCertPathException("Could not find a suitable Windows certificate for signing. Please make sure the certificates provided contain exactly one end-entity certificate.", e)
        } catch (e: CertPathBuilderException) {
            throw UnableToBuildCertPathException("Could not build a certificate path between your certificate and the Windows certificate roots.", e)
        }
        // A PKIX path runs from the end-entity toward the anchor and leaves out the trust anchor
        // itself.
        return (result.certPath.certificates as List<X509Certificate>)
    }

}
