package hydraulic.conveyor.mac

import com.sun.net.httpserver.HttpServer
import hydraulic.utils.error.UserError
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Date
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AccessDescription
import org.bouncycastle.asn1.x509.AuthorityInformationAccess
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Test

class AppleCertificateUtilitiesTest {
    private fun keys(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    private fun certificate(subject: String, keys: KeyPair, issuer: String, issuerKeys: KeyPair, caIssuers: String?): X509Certificate {
        val builder = JcaX509v3CertificateBuilder(X500Name(issuer), BigInteger.ONE, Date(), Date.from(Instant.now().plusSeconds(3600)), X500Name(subject), keys.public)
        if (caIssuers != null)
            builder.addExtension(Extension.authorityInfoAccess, false,
                AuthorityInformationAccess(AccessDescription(AccessDescription.id_ad_caIssuers, GeneralName(GeneralName.uniformResourceIdentifier, caIssuers))))
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.private)))
    }

    @Test
    fun `completes the chain from the issuer addresses in the certificates`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val base = "http://127.0.0.1:${server.address.port}"
        val (rootKeys, intermediateKeys, leafKeys) = listOf(keys(), keys(), keys())
        val root = certificate("CN=Root", rootKeys, "CN=Root", rootKeys, null)
        val intermediate = certificate("CN=Intermediate", intermediateKeys, "CN=Root", rootKeys, "$base/root.cer")
        // A certificate with the issuer's name but another key is skipped.
        val impostor = certificate("CN=Intermediate", keys(), "CN=Root", rootKeys, null)
        for ((path, certs) in mapOf("/root.cer" to listOf(root), "/intermediate.cer" to listOf(impostor, intermediate)))
            server.createContext(path) { exchange ->
                val body = certs.joinToString("") { "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder().encodeToString(it.encoded) + "\n-----END CERTIFICATE-----\n" }.toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        server.start()
        try {
            val leaf = certificate("CN=Developer ID Application: Example (T1)", leafKeys, "CN=Intermediate", intermediateKeys, "$base/intermediate.cer")
            assertEquals(intermediate to root, AppleCertificateUtilities.getPath(leaf, null))

            val orphan = certificate("CN=Orphan", leafKeys, "CN=Intermediate", intermediateKeys, null)
            assertFailsWith<UserError> { AppleCertificateUtilities.getPath(orphan, null) }
            // The intermediate's issuer must be a root.
            val deep = certificate("CN=Deep", keys(), "CN=Developer ID Application: Example (T1)", leafKeys, null)
            assertFailsWith<UserError> { AppleCertificateUtilities.getPath(deep, listOf(leaf, intermediate)) }
        } finally {
            server.stop(0)
        }
    }
}
