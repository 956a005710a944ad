/*
 * Runs notarization builds against an AppleNotary instance and an s3rver child process that
 * receives the uploads. Before each test, startS3 launches s3rver on a port it picks itself and
 * reads the URL from its output. project then writes the config and builds a root, intermediate
 * and developer certificate chain for the CSR that `keys generate` left. props points conveyor at
 * the notary, ticket-lookup and S3 endpoints, and each test registers credentials on a fresh
 * notary, runs a make task and compares the stapled tickets with those the notary issued.
 */
package hydraulic.conveyor.tasks.mac

import com.dd.plist.NSDictionary
import hydraulic.conveyor.conveyor
import java.math.BigInteger
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.time.Instant
import java.util.Base64
import java.util.Date
import kotlin.io.path.div
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.assertContains
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AccessDescription
import org.bouncycastle.asn1.x509.AuthorityInformationAccess
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standins.AppleNotary

/**
 * Notarization against the notary service stand-in, uploads going to s3rver. The developer certificate is issued for
 * the key `keys generate` derives, by a CA whose certificates are served where the certificates say.
 */
class MacNotarizationTest {
    @TempDir
    lateinit var dir: Path
    /**
     * The s3rver child process, destroyed and waited for after each test.
     */
    private lateinit var s3: Process
    private lateinit var s3URL: URI
    /**
     * Created on first access, which happens inside project. It serves dir/ca, so the URLs in the
     * certificates' authority information access extensions resolve.
     */
    private val caServer by lazy { serve(dir / "ca") }

    @BeforeEach
    fun startS3() {
        // -p 0 makes s3rver pick a free port, -d keeps its data under the test directory, and
        // --configure-bucket creates the bucket named in notary().
        s3 = ProcessBuilder(Path.of("target/s3rver/node_modules/.bin/s3rver").toAbsolutePath().toString(), "-s", "-d",
            "${Files.createDirectories(dir / "s3")}", "-p", "0", "--configure-bucket", "notary").start()
        val line = s3.inputReader().lineSequence().first { "listening on" in it }
        s3URL = URI("http://" + line.substringAfter("listening on "))
    }

    @AfterEach
    fun stop() {
        // waitFor makes sure the process has ended before the test's directory, which it writes
        // into, is cleaned up.
        s3.destroy()
        s3.waitFor()
        caServer.stop(0)
    }

    /**
     * Each call gives a notary with no accounts, API keys or tickets. Tests register credentials
     * on it and close it with use.
     */
    private fun notary() = AppleNotary(s3URL, "S3RVER", "S3RVER", "notary")

    /**
     * A fresh 256-bit EC key pair, used for both CA levels and for the API key.
     */
    private fun keys(): KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

    /**
     * Issues a DER X.509 certificate for key, signed with issuerKeys' private key using
     * SHA256withECDSA and valid for the next hour, with the serial taken from System.nanoTime.
     * When issuerURL is given, an authority information access extension names it as the caIssuers
     * location, so a verifier can download the issuer's certificate. The self-signed root passes
     * null.
     */
    private fun issue(subject: String, key: PublicKey, issuer: String, issuerKeys: KeyPair, issuerURL: String?): ByteArray {
        val builder = JcaX509v3CertificateBuilder(X500Name(issuer), BigInteger.valueOf(System.nanoTime()), Date(),
            Date.from(Instant.now().plusSeconds(3600)), X500Name(subject), key)
        issuerURL?.let {
            builder.addExtension(Extension.authorityInfoAccess, false, AuthorityInformationAccess(
                AccessDescription(AccessDescription.id_ad_caIssuers, GeneralName(GeneralName.uniformResourceIdentifier, it))))
        }
        return builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.private)).encoded
    }

    /**
     * The MIME Base64 encoder breaks the body into 76-character lines, which PEM readers accept.
     */
    private fun pem(type: String, der: ByteArray) = "-----BEGIN $type-----\n${Base64.getMimeEncoder().encodeToString(der)}\n-----END $type-----\n"

    /** A project whose Apple certificate an Apple-like CA issued for the derived key, notarized as [notarization] says. */
    private fun project(notarization: String, conf: String = "", code: String = "int main(void) { return 0; }") {
        // macProject must come first: on its first call it runs `keys generate`, which writes the
        // apple.csr read below.
        macProject(dir, "app.mac.certificate = apple.cer\napp.mac.notarization { $notarization }\n$conf", code = code)
        // New root and intermediate keys on every call, so a second project call overwrites the CA
        // files with a different chain.
        val (root, intermediate) = keys() to keys()
        val ca = "http://localhost:${caServer.address.port}"
        (dir / "ca").toFile().mkdirs()
        (dir / "ca/root.cer").writeBytes(issue("CN=Apple Root CA", root.public, "CN=Apple Root CA", root, null))
        (dir / "ca/intermediate.cer").writeBytes(issue("CN=Developer ID Certification Authority", intermediate.public, "CN=Apple Root CA", root, "$ca/root.cer"))
        // The leaf is issued for the public key inside the CSR and carries OU=T1, the team ID the
        // Apple ID tests register.
        val request = PEMParser(Files.newBufferedReader(dir / "apple.csr")).use { it.readObject() } as PKCS10CertificationRequest
        val key = JcaPEMKeyConverter().getPublicKey(request.subjectPublicKeyInfo)
        (dir / "apple.cer").writeText(pem("CERTIFICATE", issue("CN=Developer ID Application: Acme Corp (T1), OU=T1", key,
            "CN=Developer ID Certification Authority", intermediate, "$ca/intermediate.cer")))
    }

    /**
     * Keeps the signing timestamp URL and adds the notary, ticket-lookup and S3 endpoints, so
     * conveyor talks to this notary and to s3rver.
     */
    private fun props(notary: AppleNotary) = signing + mapOf("conveyor.apple-notary-url" to notary.notaryURL.toString(),
        "conveyor.apple-ticket-lookup-url" to notary.ticketLookupURL.toString(), "aws.endpointUrlS3" to s3URL.toString())

    @Test
    fun `notarized zip with an API key, notarized app with an Apple ID, tickets stapled`() {
        val apiKey = keys()
        (dir / "AuthKey_K1.p8").writeText(pem("PRIVATE KEY", apiKey.private.encoded))
        project("issuer-id = I1, key-id = K1, private-key = AuthKey_K1.p8")
        notary().use { notary ->
            notary.apiKeys["K1"] = "I1" to apiKey.public
            conveyor(dir, "make", "notarized-mac-zip", props = props(notary)).ok()
            for (cpu in listOf("amd64", "aarch64")) {
                val app = unzipApp(dir / "output/mac-$cpu-1.0.0.zip", dir / cpu / "unzipped")
                // The stapled ticket sits at Contents/CodeResources and must equal, byte for byte,
                // one of the tickets the notary issued.
                val ticket = (app / "Contents/CodeResources").readBytes()
                assertTrue(notary.tickets.values.any { it.contentEquals(ticket) })
            }
        }
        // A nested helper app, sealed by its designated requirement: the signer's team ID, the OU of its certificate.
        machO(dir / "Helper.app/Contents/MacOS/Helper", "x86_64")
        (dir / "Helper.app/Contents/Info.plist").writeText("<plist version=\"1.0\"><dict><key>CFBundleIdentifier</key><string>com.acme.helper</string></dict></plist>")
        // The second project call rewrites conveyor.conf with Apple ID credentials and the helper
        // as a bundle extra, and reissues the certificate chain.
        project("apple-id = \"dev@acme.example\", team-id = T1, app-specific-password = pw",
            "app.mac.bundle-extras = [{ from = Helper.app, to = Library/LoginItems/Helper.app }]")
        notary().use { notary ->
            notary.accounts["dev@acme.example"] = "T1" to "pw"
            conveyor(dir, "make", "notarized-mac-app", props = props(notary)).ok()
            for (machine in listOf("mac.amd64", "mac.aarch64")) {
                // notarized-mac-app leaves one unpacked bundle per machine, under a directory
                // named after the task and the machine.
                val contents = dir / "output/notarized-mac-app-$machine/Hello World.app/Contents"
                val ticket = (contents / "CodeResources").readBytes()
                assertTrue(notary.tickets.values.any { it.contentEquals(ticket) })
                // The helper's files2 entry is a dictionary, and its requirement must test the OU
                // of the leaf certificate.
                val helper = (plist(contents / "_CodeSignature/CodeResources")["files2"] as NSDictionary)["Library/LoginItems/Helper.app"] as NSDictionary
                assertContains(helper["requirement"].toString(), "certificate leaf[subject.OU] = \"T1\"")
            }
        }
    }

    @Test
    fun `rcodesign's stapler finds no ticket before or after notarization`() {
        // A script seals the bundle, which the notary wants and rcodesign's stand-in doesn't do.
        project("apple-id = \"dev@acme.example\", team-id = T1, app-specific-password = pw, best-effort-stapling = true",
            "app.machines = [mac.amd64], internal.conveyor.use-zsign = false\n" +
            "app.mac.sign.scripts.app = \"mkdir -p \$BUNDLE/Contents/_CodeSignature && touch \$BUNDLE/Contents/_CodeSignature/CodeResources\"")
        notary().use { notary ->
            notary.accounts["dev@acme.example"] = "T1" to "pw"
            // ok() requires exit status 0 although stapling finds nothing, because
            // best-effort-stapling is on.
            val run = conveyor(dir, "make", "notarized-mac-app", props = props(notary)).ok()
            // The notary still issued a ticket; only the stapler came back empty.
            assertTrue(notary.tickets.isNotEmpty())
            assertContains(run.out + run.err, "Your app will be generated without it, as app.mac.notarization.best-effort-stapling was set to true.")
        }
    }

    @Test
    fun `an app Apple refuses, and credentials it doesn't know`() {
        // Built against the macOS 10.8 SDK, which Apple no longer notarizes.
        project("apple-id = \"dev@acme.example\", team-id = T1, app-specific-password = pw", "app.machines = [mac.amd64]")
        // Built after project, because macProject inside it recompiles amd64/Hello. The linker
        // flag records macOS 11.0 as the minimum and 10.8 as the SDK.
        machO(dir / "amd64/Hello", "x86_64", "-Wl,-platform_version,macos,11.0,10.8")
        notary().use { notary ->
            val unknown = conveyor(dir, "make", "notarized-mac-app", props = props(notary))
            assertNotEquals(0, unknown.code)
            assertContains(unknown.err + unknown.out, "Apple notarization servers reported that the supplied credentials aren't valid.")

            // Once registered, the same credentials pass, and the submission itself is rejected;
            // the reported problem names the binary by its path inside the zip.
            notary.accounts["dev@acme.example"] = "T1" to "pw"
            val refused = conveyor(dir, "make", "notarized-mac-app", props = props(notary))
            assertNotEquals(0, refused.code)
            assertContains(refused.err + refused.out, "Apple did not approve the notarization request for submission")
            assertContains(refused.err + refused.out, "There was a problem of severity 'error' with mac-amd64-1.0.0.zip/Hello World.app/Contents/MacOS/Hello: " +
                    "The binary uses an SDK older than the 10.9 SDK.")
        }
    }
}
