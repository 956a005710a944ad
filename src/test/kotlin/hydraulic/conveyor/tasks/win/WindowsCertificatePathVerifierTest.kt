package hydraulic.conveyor.tasks.win

import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WindowsCertificatePathVerifierTest {
    @TempDir
    lateinit var dir: Path

    private fun keys() = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    private fun certificate(subject: String, keys: KeyPair, issuer: String, issuerKeys: KeyPair, ca: Boolean): X509Certificate =
        JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(X500Name(issuer), BigInteger.valueOf(System.nanoTime()), Date(System.currentTimeMillis() - 60_000),
                Date(System.currentTimeMillis() + 86_400_000), X500Name(subject), keys.public)
                .addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.private)))

    private fun rootFile(name: String, certificate: X509Certificate): Path = dir.resolve("$name.crt").also { Files.write(it, certificate.encoded) }

    @Test
    fun `builds the path to a Windows root and fails without one`() {
        val rootKeys = keys()
        val root = certificate("CN=Root", rootKeys, "CN=Root", rootKeys, ca = true)
        val otherKeys = keys()
        val other = certificate("CN=Other Root", otherKeys, "CN=Other Root", otherKeys, ca = true)
        val leaf = certificate("CN=Publisher", keys(), "CN=Root", rootKeys, ca = false)

        assertEquals(listOf(leaf), WindowsCertificatePathVerifier(listOf(rootFile("root", root), rootFile("other", other))).buildPath(listOf(leaf)))
        assertFailsWith<UnableToBuildCertPathException> { WindowsCertificatePathVerifier(listOf(rootFile("other", other))).buildPath(listOf(leaf)) }
    }
}
