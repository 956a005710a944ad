/*
 * Runs the Windows packaging tasks with `conveyor make` against one shared project and checks the
 * packages with jsign, Bouncy Castle and the JDK's zip and XML readers. All shared state lives in
 * the companion object: a per-class temp directory, one HTTP server over served, a time-stamp
 * authority and a test root CA, set up once in start and torn down in stop. make rewrites
 * conveyor.conf from conf plus extra and clears output before every run, so tests sharing the
 * project don't see each other's settings or packages; made also requires exit status 0.
 * siteAndSiteCheck removes what it publishes under served, so later tests find no live release.
 */
package hydraulic.conveyor.tasks.win

import com.sun.net.httpserver.HttpServer
import hydraulic.conveyor.ConveyorRun
import hydraulic.conveyor.conveyor
import hydraulic.conveyor.win.PEResourceEditor
import hydraulic.conveyor.win.validateMSIXManifest
import java.math.BigInteger
import java.net.InetSocketAddress
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.*
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.jsign.Signable
import net.jsign.appx.APPXFile
import net.jsign.pe.PEFile
import org.bouncycastle.asn1.*
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers
import org.bouncycastle.asn1.cms.ContentInfo
import org.bouncycastle.asn1.cms.SignedData
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.*
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.bouncycastle.util.encoders.Hex
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.w3c.dom.Element
import standins.TimestampAuthority

/**
 * The Windows jobs as `conveyor make …` runs them, for a native app built by mingw-w64, with the keys `keys generate`
 * made. Local servers stand in for Microsoft's root certificate list, the time-stamping server and the live site.
 */
class WindowsJobsTest {
    companion object {
        /**
         * Static, so one directory, project and set of generated keys serve every test in the
         * class.
         */
        @TempDir @JvmStatic lateinit var dir: Path
        /**
         * Getters, because dir is injected only after the companion object has been initialized; a
         * stored value would read it too early.
         */
        private val project get() = dir / "hello"
        private val home get() = dir / "home"
        private val served get() = dir / "served"
        private lateinit var server: HttpServer
        /**
         * The time-stamp authority. Its URL goes into conf and its certificate is both served as a
         * root and expected as countersigner in signer.
         */
        private val tsa = TimestampAuthority()
        /**
         * The test root: a key pair and its self-signed CA certificate. It is listed among the
         * served roots and issues the trusted certificate in mistakes.
         */
        private val ca = keys().let { it to certificate("CN=Test Root", it, X500Name("CN=Test Root"), it.public.encoded, ca = true) }
        /**
         * Read on every use, since the server's port is known only after start.
         */
        private val base get() = "http://localhost:${server.address.port}"
        /**
         * Two machines, so amd64 and aarch64 packages are built. Each test's extra is appended
         * after this text.
         */
        private val conf get() = """
            app { fsname = hello, display-name = "Hello World", version = 1.2.3, vendor = "Acme Corp", inputs += app
              site.base-url = "$base/hello", machines = [windows.amd64, windows.aarch64], windows.timestamping-server = "${tsa.url}" }
        """

        private fun keys() = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()

        /**
         * Issues an X.509 certificate for a DER SubjectPublicKeyInfo, signed with SHA256withECDSA
         * by issuer's private key. issuerName must equal the issuing certificate's subject for a
         * path to chain. It is valid from a minute ago until a day ahead, has critical basic
         * constraints carrying the ca flag, and allows only code signing as extended key usage.
         */
        private fun certificate(subject: String, issuer: KeyPair, issuerName: X500Name, publicKey: ByteArray, ca: Boolean = false): X509Certificate =
            JcaX509CertificateConverter().getCertificate(X509v3CertificateBuilder(issuerName, BigInteger.valueOf(System.nanoTime()),
                Date(System.currentTimeMillis() - 60_000), Date(System.currentTimeMillis() + 86_400_000), X500Name(subject), SubjectPublicKeyInfo.getInstance(publicKey))
                .addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
                .addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(issuer.private)))

        /** Microsoft's root list as its server gives it: `authrootstl.cab` (made by gcab) holding a trust list of [roots], and `<SHA-1>.crt` per root. */
        private fun writeRootCertificates(out: Path, roots: List<X509Certificate>) {
            // SHA-1 over each root's DER: the same value fills the trust list entries and names
            // the .crt files.
            val hashes = roots.map { MessageDigest.getInstance("SHA-1").digest(it.encoded) }
            // The list body: a one-OID sequence, sequence number 1, the current time, the SHA-1
            // algorithm, and one entry per root holding only its hash.
            val ctl = DERSequence(arrayOf(DERSequence(ASN1ObjectIdentifier("1.3.6.1.4.1.311.10.3.9")), ASN1Integer(1), DERUTCTime(Date()),
                AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1), DERSequence(hashes.map { DERSequence(DEROctetString(it)) }.toTypedArray())))
            // Wrapped in CMS SignedData with no digest algorithms, certificates, CRLs or signer
            // infos, so the list carries no signature.
            val stl = SignedData(DERSet(), ContentInfo(ASN1ObjectIdentifier("1.3.6.1.4.1.311.10.1"), ctl), null, null, DERSet())
            out.createDirectories().resolve("authroot.stl").writeBytes(ContentInfo(CMSObjectIdentifiers.signedData, stl).encoded)
            // gcab packs authroot.stl into authrootstl.cab inside out, the directory run works in.
            run(out, "gcab", "-c", "-n", "authrootstl.cab", "authroot.stl")
            // Each root is served under its uppercase hex SHA-1 plus .crt; a hash starting 0a1b
            // gives a name starting 0A1B.
            roots.zip(hashes).forEach { (root, hash) -> out.resolve(Hex.toHexString(hash).uppercase() + ".crt").writeBytes(root.encoded) }
        }

        /**
         * Runs a command in dir with inherited I/O and fails the test, showing the command line,
         * unless the exit status is 0.
         */
        private fun run(dir: Path, vararg command: String) =
            assertEquals(0, ProcessBuilder(*command).directory(dir.toFile()).inheritIO().start().waitFor(), command.joinToString(" "))

        @BeforeAll @JvmStatic
        fun start() {
            // The handler maps the URL path under served. HEAD gets status 200 with length -1 and
            // no body, and any path that is not a regular file gets 404.
            server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
                createContext("/") { exchange ->
                    exchange.use {
                        // drop(1) strips the leading slash, so /roots/authrootstl.cab maps to
                        // served/roots/authrootstl.cab.
                        val file = served.resolve(it.requestURI.path.drop(1))
                        val head = it.requestMethod == "HEAD"
                        if (!file.isRegularFile()) it.sendResponseHeaders(404, -1)
                        else it.sendResponseHeaders(200, if (head) -1 else file.fileSize()).also { _ -> if (!head) file.inputStream().use { s -> s.copyTo(it.responseBody) } }
                    }
                }
                start()
            }
            // The test root and the authority's certificate are the roots the build fetches
            // through conveyor.windows-root-certificates-url.
            writeRootCertificates(served / "roots", listOf(ca.second, tsa.certificate))
            (project / "app").createDirectories().resolve("../hello.c").writeText("int main() { return 0; }\n")
            // hello.c was written next to app through the ../ above. mingw-w64 compiles it into
            // app/hello.exe, the input that conf's inputs += app picks up.
            run(project, "x86_64-w64-mingw32-gcc", "-o", "app/hello.exe", "hello.c")
            // Keys are generated once into home with no passphrase. Every make passes the same
            // home, and the windows.csr that mistakes reads is left in the project.
            assertEquals(0, conveyor(project, "keys", "generate", "--no-passphrase", home = home).code)
        }

        @AfterAll @JvmStatic
        fun stop() {
            server.stop(0)
            tsa.close()
        }
    }

    /**
     * conveyor.conf is rewritten as conf with extra appended, so extra's keys override conf's;
     * output is deleted so each run starts empty.
     */
    private fun make(vararg tasks: String, extra: String = "", project: Path = Companion.project): ConveyorRun {
        project.resolve("conveyor.conf").writeText(conf + extra)
        project.resolve("output").toFile().deleteRecursively()
        return conveyor(project, "make", *tasks, home = home, props = mapOf("conveyor.windows-root-certificates-url" to "$base/roots/"))
    }

    /**
     * Asserts success, printing the run on failure, and returns the output directory.
     */
    private fun made(vararg tasks: String, extra: String = "", project: Path = Companion.project): Path =
        make(*tasks, extra = extra, project = project).let { assertEquals(0, it.code, "$it"); project / "output" }

    /** Checks the signature of [signable] and that the local authority time-stamped it, and gives the signer's name. */
    private fun signer(signable: Signable): String {
        val signed = CMSSignedData(signable.use { it.signatures.single() }.encoded)
        val signer = signed.signerInfos.signers.single()
        val certificate = JcaX509CertificateConverter().getCertificate(signed.certificates.getMatches(null).single { signer.sid.match(it) })
        assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate)))
        assertTrue(signer.counterSignatures.signers.single().sid.match(X509CertificateHolder(tsa.certificate.encoded)))
        return certificate.subjectX500Principal.name
    }

    @Test
    fun appDirectory() {
        // Each machine gets an app directory named windows-app-<machine>.
        val exe = made("windows-app") / "windows-app-windows.amd64/hello.exe"
        // The executable's resources must hold a single icon group, named 1.
        FileChannel.open(exe).use { assertEquals(listOf(1), PEResourceEditor.loadFrom(it).icons.map { icon -> icon.name }) }
        // Decoding as ISO-8859-1 turns each byte into one char, so the manifest embedded in the
        // binary can be searched as text.
        assertContains(exe.readText(Charsets.ISO_8859_1), ">PerMonitorV2</dpiAwareness>")
        // Signed with the generated key, whose certificate subject is CN=Hello World.
        assertEquals("CN=Hello World", signer(PEFile(exe.toFile())))
    }

    @Test
    fun zip() {
        val out = made("windows-zip")
        for (cpu in listOf("amd64", "aarch64"))
            // Each machine gets hello-1.2.3-windows-<cpu>.zip with a non-empty hello.exe at its
            // root.
            ZipFile((out / "hello-1.2.3-windows-$cpu.zip").toFile()).use { assertTrue(it.getEntry("hello.exe").size > 0) }
    }

    @Test
    fun msix() {
        // The amd64 package is named with x64, the architecture name the manifest uses.
        val msix = made("windows-msix") / "hello-1.2.3.x64.msix"
        ZipFile(msix.toFile()).use { zip ->
            fun text(name: String) = zip.getInputStream(zip.getEntry(name)).readAllBytes().decodeToString()
            // validateMSIXManifest returns the manifest text, which the asserts then search.
            val manifest = validateMSIXManifest(text("AppxManifest.xml"))
            assertContains(manifest, """<Identity Name="localhost.hello" Publisher="CN=Hello World" Version="1.2.3.0" ProcessorArchitecture="x64"/>""")
            assertContains(text("[Content_Types].xml"), """<Default Extension="exe" ContentType="application/x-msdownload"/>""")
            // The block map hashes each 64 KiB block of every file.
            val files = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("AppxBlockMap.xml"))).getElementsByTagName("File")
            // The block map's .exe entries must be exactly hello.exe and then updatecheck.exe, in
            // that order.
            assertEquals(listOf("hello.exe", "updatecheck.exe"), (0 until files.length).map { (files.item(it) as Element).getAttribute("Name") }.filter { it.endsWith(".exe") })
            for (i in 0 until files.length) {
                val file = files.item(i) as Element
                val blocks = file.getElementsByTagName("Block")
                // The block map names files with backslashes, while zip entries use slashes.
                val bytes = zip.getInputStream(zip.getEntry(file.getAttribute("Name").replace('\\', '/'))).readAllBytes()
                // Each file is cut into 65536-byte chunks, each hashed with SHA-256 and
                // Base64-encoded. A 150,000-byte file gives three blocks, of 65536, 65536 and
                // 18928 bytes, and an empty file gives none.
                assertEquals(bytes.toList().chunked(65536).map { Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) },
                    (0 until blocks.length).map { (blocks.item(it) as Element).getAttribute("Hash") })
            }
        }
        // Signed by the self-signed key and time-stamped by the local authority.
        assertEquals("CN=Hello World", signer(APPXFile(msix.toFile())))
    }

    @Test
    fun installerExe() {
        val exe = made("windows-msix-stub") / "hello.exe"
        // After the site URL and a NUL, the stub holds NUL-separated strings ending at a double
        // NUL; the first five are compared.
        val burnedIn = exe.readText(Charsets.ISO_8859_1).substringAfter("$base/hello/\u0000").substringBefore("\u0000\u0000")
        // The first string holds the package family name also checked in metadata; the next two
        // name the certificate and the stub.
        assertEquals(listOf("shell:appsFolder\\localhost.hello_05ax590fv3pxm!App", "hello.crt", "hello.exe", "Hello World", "hello.appinstaller"), burnedIn.split('\u0000').take(5))
        assertEquals("CN=Hello World", signer(PEFile(exe.toFile())))
    }

    @Test
    fun appInstaller() {
        val out = made("app-installer")
        // Each machine has its own directory. The arm64 file carries an -arm64 suffix and points
        // at the arm64 MSIX under the site URL.
        assertContains((out / "app-installer-windows.aarch64/hello-arm64.appinstaller").readText(),
            """<MainPackage Name="localhost.hello" Publisher="CN=Hello World" Version="1.2.3.0" ProcessorArchitecture="arm64" Uri="$base/hello/hello-1.2.3.arm64.msix"/>""")
        assertTrue((out / "app-installer-windows.amd64/hello-1.2.3.x64.msix").exists())
        // hello.crt must be the signing certificate, with the same subject as the packages'
        // signer.
        val certificate = CertificateFactory.getInstance("X.509").generateCertificate((out / "app-installer-windows.amd64/hello.crt").inputStream()) as X509Certificate
        assertEquals("CN=Hello World", certificate.subjectX500Principal.name)
        // With the publisher ID in their names, each machine still has its own .appinstaller.
        val named = made("app-installer", extra = "app.windows.manifests.msix.append-publisher-id-to-appinstaller = true")
        assertTrue((named / "app-installer-windows.amd64/hello-05ax590fv3pxm.appinstaller").exists())
        assertTrue((named / "app-installer-windows.aarch64/hello-05ax590fv3pxm-arm64.appinstaller").exists())
    }

    @Test
    fun storeRelease() {
        // The store identity and publisher replace the ones derived from the site and the
        // self-signed certificate.
        val store = made("ms-store-release", extra = """app.windows.store { identity-name = AcmeCorp.Hello, publisher = "CN=ABCD-1234", publisher-display-name = Acme }""")
        ZipFile((store / "hello-1.2.3.arm64.store.msix").toFile()).use { zip ->
            val manifest = validateMSIXManifest(zip.getInputStream(zip.getEntry("AppxManifest.xml")).readAllBytes().decodeToString())
            assertContains(manifest, """<Identity Name="AcmeCorp.Hello" Publisher="CN=ABCD-1234" Version="1.2.3.0" ProcessorArchitecture="arm64"/>""")
            assertContains(manifest, "<PublisherDisplayName>Acme</PublisherDisplayName>")
            // The store package carries no AppxSignature.p7x entry, so it is not signed.
            assertEquals(null, zip.getEntry("AppxSignature.p7x"))
            // resources.pri is decoded as UTF-16LE so that its ms-appx URI, which carries the
            // store identity name, can be found.
            assertContains(zip.getInputStream(zip.getEntry("resources.pri")).readAllBytes().toString(Charsets.UTF_16LE), "ms-appx://AcmeCorp.Hello/")
        }
    }

    @Test
    fun metadata() {
        val metadata = (made("windows-metadata") / "windows-metadata.conf").readText()
        // The family name joins the identity name and the publisher ID, with an underscore between
        // them.
        assertContains(metadata, "package-family-name=\"localhost.hello_05ax590fv3pxm\"")
        assertContains(metadata, "site-base-url=\"$base/hello/\"")
    }

    @Test
    fun siteAndSiteCheck() {
        // The site must hold the download page, metadata, stub installer, both .appinstaller
        // files, the certificate, the x64 MSIX and the aarch64 zip.
        val site = made("site")
        for (name in listOf("download.html", "metadata.properties", "hello.exe", "hello.appinstaller", "hello-arm64.appinstaller", "hello.crt", "hello-1.2.3.x64.msix", "hello-1.2.3-windows-aarch64.zip"))
            assertTrue((site / name).exists(), name)
        assertContains((site / "metadata.properties").readText(), "windows.package-family-name=localhost.hello_05ax590fv3pxm")
        // Copying the site into served/hello publishes it at site.base-url, so later builds see
        // 1.2.3 as the live release.
        site.toFile().copyRecursively((served / "hello").toFile())
        // finally deletes the published copy, so other tests sharing the directory find no live
        // site.
        try {
            // Nothing changed: the packages come from the cache, so the published site passes the check.
            assertContentEquals((served / "hello/hello-1.2.3.x64.msix").readBytes(), (made("site") / "hello-1.2.3.x64.msix").readBytes())
            // A changed package under the published version: Windows would not update to it.
            project.resolve("extra.txt").writeText("new")
            // The added input changes the package without a version bump, so the site check must
            // exit with status 1.
            val changed = make("windows-site-check", extra = "app.inputs += extra.txt")
            assertEquals(1, changed.code, "$changed")
            assertContains(changed.err + changed.out, "The Windows package changed but its version 1.2.3.0 isn't higher than the published 1.2.3.0")
            // Raising the version to 1.2.4 lets the same change pass the check.
            made("windows-site-check", extra = "app.inputs += extra.txt, app.version = 1.2.4")
        } finally {
            (served / "hello").toFile().deleteRecursively()
        }
    }

    @Test
    fun jvmApp() {
        // A JDK for windows.amd64 made from this one: its java.base repacked for Windows, with the JVM as jvm.dll.
        val jdk = Path.of(System.getProperty("java.home"))
        val jmod = dir / "jmod"
        // windowsJDK is dir/jdk/jdk-17, with its jmods directory created inside.
        val windowsJDK = (dir / "jdk/jdk-17/jmods").createDirectories().parent
        // java.base is extracted from the running JDK into dir/jmod so its files can be repacked.
        run(dir, "$jdk/bin/jmod", "extract", "--dir", "$jmod", "$jdk/jmods/java.base.jmod")
        (jmod / "lib/server/libjvm.so").moveTo(jmod / "lib/server/jvm.dll")
        // Repacks classes, native libraries (now holding jvm.dll) and conf into a java.base jmod
        // marked windows-amd64, with module version 17.
        run(dir, "$jdk/bin/jmod", "create", "--class-path", "$jmod/classes", "--libs", "$jmod/lib", "--conf", "$jmod/conf",
            "--target-platform", "windows-amd64", "--module-version", "17", "$windowsJDK/jmods/java.base.jmod")
        (jdk / "release").copyTo(windowsJDK / "release")
        val app = (dir / "jvm").createDirectories()
        (app / "Main.java").writeText("public class Main { public static void main(String[] a) { } }")
        run(app, "$jdk/bin/javac", "Main.java")
        run(app, "$jdk/bin/jar", "cf", "app.jar", "Main.class")
        // jar cfM packs the contents of dir/jdk without a manifest, so jdk.zip's top level is
        // jdk-17.
        run(dir, "$jdk/bin/jar", "cfM", "$app/jdk.zip", "-C", "jdk", ".")
        // Builds in dir/jvm for amd64 only. inputs = [app.jar] comes after conf's inputs += app
        // and replaces it.
        val out = made("windows-app", project = app, extra = """
            app { machines = [windows.amd64], inputs = [app.jar], jvm { gui.main-class = Main, modules = [java.base], inputs += jdk.zip } }""")
        // bin must hold only the launcher, named after the display name, and jvm.dll.
        assertEquals(setOf("Hello World.exe", "jvm.dll"), (out / "bin").listDirectoryEntries().map { it.name }.toSet())
        assertTrue((out / "app/app.jar").exists())
    }

    @Test
    fun electronApp() {
        // A fake Electron download under download-base-url: electron.exe is the mingw hello.exe,
        // and resources/default_app.asar is an empty entry.
        ZipOutputStream((served / "electron/v22.3.1").createDirectories().resolve("electron-v22.3.1-win32-x64.zip").outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("electron.exe"))
            zip.write((project / "app/hello.exe").readBytes())
            zip.putNextEntry(ZipEntry("resources/default_app.asar"))
        }
        val app = (dir / "electron/app").createDirectories()
        (app / "package.json").writeText("""{"name": "hello", "main": "main.js"}""")
        (app / "main.js").writeText("")
        // The project is dir/electron, and its app directory holds the sources that conf's inputs
        // += app picks up.
        val out = made("windows-app", project = app.parent, extra = """
            internal.electron-stdlib-imported = true
            app { machines = [windows.amd64], electron { version = 22.3.1, download-base-url = "$base/electron/" } }""")
        // The output root must hold exactly the launcher, app.ico and resources.
        assertEquals(setOf("Hello World.exe", "app.ico", "resources"), out.listDirectoryEntries().map { it.name }.toSet())
        // resources must hold only app.asar, so Electron's default_app.asar is not carried over.
        assertEquals(listOf("app.asar"), (out / "resources").listDirectoryEntries().map { it.name })
    }

    @Test
    fun mistakes() {
        // A certificate for the derived key from a root Windows trusts, then from one it doesn't.
        val csr = PEMParser((project / "windows.csr").reader()).use { it.readObject() as PKCS10CertificationRequest }
        // Writes windows.crt: a certificate for the CSR's subject and key, signed by the issuer's
        // key under the issuer certificate's subject.
        fun issue(issuer: Pair<KeyPair, X509Certificate>) = Files.write(project / "windows.crt",
            certificate(csr.subject.toString(), issuer.first, X500Name(issuer.second.subjectX500Principal.name), csr.subjectPublicKeyInfo.encoded).encoded)
        issue(ca)
        val trusted = make("windows-certificate-path", extra = "app.windows.certificate = windows.crt")
        // With a root from the served list, the path is built and its output names the issuer.
        assertContains(trusted.out, "issued by CN=Test Root", message = "$trusted")
        // A second self-signed root that is not in the served list.
        val unknown = keys().let { it to certificate("CN=Unknown Root", it, X500Name("CN=Unknown Root"), it.public.encoded, ca = true) }
        issue(unknown)
        val untrusted = make("windows-certificate-path", extra = "app.windows.certificate = windows.crt")
        // No path reaches a served root, so the task exits with status 1.
        assertEquals(1, untrusted.code)
        assertContains(untrusted.err + untrusted.out, "Could not build a certificate path between your certificate and the Windows certificate roots.")
        // An identity name Windows rejects fails the manifest's validation, unless that is turned off.
        val invalid = make("windows-msix", extra = "app.windows.manifests.msix.identity-name = \"bad name\"")
        // A space in the identity name fails validation with status 1, and the error quotes the
        // Identity element.
        assertEquals(1, invalid.code)
        assertContains(invalid.err + invalid.out, "Identity Name=\"bad name\"")
        // With validate = false the same name builds, so the check can be switched off.
        made("windows-msix", extra = "app.windows.manifests { msix.identity-name = \"bad name\", validate = false }")
    }
}
