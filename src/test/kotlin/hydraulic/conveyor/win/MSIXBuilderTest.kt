package hydraulic.conveyor.win

import com.typesafe.config.ConfigFactory
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.util.Base64
import java.util.Date
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.io.path.createDirectories
import kotlin.io.path.div
import kotlin.io.path.writeBytes
import kotlin.random.Random
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import net.jsign.AuthenticodeSigner
import net.jsign.Signable
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.w3c.dom.Element

class MSIXBuilderTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `builds a package whose block map, content types and signature check out`() {
        val root = (dir / "app").createDirectories()
        // Three 64 KiB blocks, the first two compressible and the last one not.
        val exe = ByteArray(150_000) { if (it < 131072) (it % 7).toByte() else Random.nextInt().toByte() }
        (root / "bin").createDirectories().resolve("My App.exe").writeBytes(exe)
        (root / "bin" / "data").writeBytes(byteArrayOf(1, 2, 3))
        (root / "empty.txt").writeBytes(ByteArray(0))
        val stub = (dir / "stub.exe").also { it.writeBytes(byteArrayOf(9)) }

        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=Test Publisher")
        val certificate = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000), name, keys.public)
                .addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning))
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        )
        val out = dir / "app.msix"
        MSIXBuilder(root).apply {
            manifest = "<Package/>"
            mimeMap = ConfigFactory.parseString("exe = application/x-msdownload, txt = text/plain")
            additionalFilesForRoot += MSIXBuilder.FileEntry(stub, "updatecheck.exe")
            signer = object : MSIXInPlaceSigner {
                override val tsa = ""
                override fun sign(signable: Signable, replace: Boolean) =
                    signable.use { AuthenticodeSigner(arrayOf(certificate), keys.private).withTimestamping(false).sign(it) }
            }
        }.build(out)

        ZipFile(out.toFile()).use { zip ->
            assertEquals(
                listOf("bin/My%20App.exe", "bin/data", "empty.txt", "updatecheck.exe", "AppxManifest.xml", "AppxBlockMap.xml", "[Content_Types].xml", "AppxSignature.p7x"),
                zip.entries().toList().map { it.name }
            )
            val exeEntry = zip.getEntry("bin/My%20App.exe")
            assertContentEquals(exe, zip.getInputStream(exeEntry).readAllBytes())

            val files = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("AppxBlockMap.xml")))
                .getElementsByTagName("File").let { list -> (0 until list.length).map { list.item(it) as Element } }.associateBy { it.getAttribute("Name") }
            assertEquals(setOf("bin\\My App.exe", "bin\\data", "empty.txt", "updatecheck.exe", "AppxManifest.xml"), files.keys)
            val exeFile = files.getValue("bin\\My App.exe")
            assertEquals(listOf("150000", "${30 + "bin/My%20App.exe".length}"), listOf(exeFile.getAttribute("Size"), exeFile.getAttribute("LfhSize")))
            val blocks = exeFile.getElementsByTagName("Block").let { list -> (0 until list.length).map { list.item(it) as Element } }
            assertEquals(
                exe.toList().chunked(65536).map { Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) },
                blocks.map { it.getAttribute("Hash") }
            )
            assertEquals(exeEntry.compressedSize, blocks.sumOf { it.getAttribute("Size").toLong() })
            assertEquals(0, files.getValue("empty.txt").getElementsByTagName("Block").length)

            val types = zip.getInputStream(zip.getEntry("[Content_Types].xml")).readAllBytes().decodeToString()
            assertContains(types, """<Default Extension="exe" ContentType="application/x-msdownload"/>""")
            assertContains(types, """<Default Extension="txt" ContentType="text/plain"/>""")
            assertContains(types, """<Override PartName="/bin/data" ContentType="application/octet-stream"/>""")
            assertFalse(zip.entries().toList().any { it.name.endsWith(".old") })
        }

        val ca = (dir / "ca.pem").also { Files.writeString(it, "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(certificate.encoded) + "\n-----END CERTIFICATE-----\n") }
        val verify = ProcessBuilder("osslsigncode", "verify", "-CAfile", ca.toString(), "-in", out.toString()).redirectErrorStream(true).start()
        val report = verify.inputStream.readAllBytes().decodeToString()
        assertEquals(0, verify.waitFor(), report)
        assertContains(report, "Signature verification: ok")
    }
}
